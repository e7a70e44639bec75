/*
 * Tests metadata lookups on two form entity types: pm_quota, which has an entry and a sub-entry,
 * and pm_reqpathsettings, which has one entry. It checks field existence per level, property-name
 * arrays in declaration order, display aliases, business-app lookups on bos_devportal_bizapp
 * records, and form configs, main entities and localized operation names. setUp builds the world
 * so newObject can resolve the entity types. The app and language tests change saved data or the
 * request context within their own method.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.scmc.pm.TestWorld;

class MetaDataHelperTest {
    IDataEntityType quota, path;

    @BeforeEach
    void setUp() {
        TestWorld.create();
        // The entity type comes from a new, unsaved object; only its metadata is used.
        quota = newObject("pm_quota").getDataEntityType();
        path = newObject("pm_reqpathsettings").getDataEntityType();
    }

    @Test
    void fieldsOfHeadEntryAndSubEntry() {
        assertTrue(MetaDataHelper.isExistField(quota, "quotatype"));
        assertFalse(MetaDataHelper.isExistField(quota, "billno"));
        // The three-argument form takes an entry key, a sub-entry key, or the entity's own key for
        // head fields, as the next two checks show.
        assertTrue(MetaDataHelper.isExistField(quota, "entryentity", "effectdate"));
        assertTrue(MetaDataHelper.isExistField(quota, "subentryentity", "quotarate"));
        assertTrue(MetaDataHelper.isExistField(quota, "pm_quota", "quotatype"));
        assertFalse(MetaDataHelper.isExistField(quota, "entryentity", "quotarate")); // a sub-entry field
        assertFalse(MetaDataHelper.isExistField(quota, "entryentity", "subentryentity")); // an entry is no field
        // An unknown entry key gives false rather than an exception.
        assertFalse(MetaDataHelper.isExistField(quota, "billentry", "effectdate"));

        // Expected order is id first, then the head fields; entry properties are not included.
        assertArrayEquals(new String[] {"id", "number", "name", "org", "reqkind", "enable"},
                MetaDataHelper.getAllPropertyNameNoEntry(path));
        // Entry arrays start with id and seq before the entry's own fields.
        assertArrayEquals(new String[] {"id", "seq", "bdorg"}, MetaDataHelper.getAllPropertyName4Entry(path, "entryentity"));
        assertArrayEquals(new String[] {"id", "seq", "effectdate", "expirydate"},
                MetaDataHelper.getAllPropertyName4Entry(quota, "entryentity"));
        assertArrayEquals(new String[] {"id", "seq", "supplier", "supplyrank", "quotarate"},
                MetaDataHelper.getAllPropertyName4Entry(quota, "subentryentity"));
        // An unknown entry yields an empty array, not null.
        assertEquals(0, MetaDataHelper.getAllPropertyName4Entry(quota, "billentry").length);

        // Aliases are the fields' display names in the current language.
        assertEquals("Summarising org", MetaDataHelper.getPropertyAlias(path, "org"));
        assertNull(MetaDataHelper.getPropertyAlias(path, "entry")); // entries left out
        // A head lookup does not reach an entry field such as bdorg.
        assertNull(MetaDataHelper.getPropertyAlias(path, "bdorg"));
        assertEquals("Requesting org", MetaDataHelper.getEntryPropertyAlias(path, "entryentity", "bdorg"));
        assertEquals("Expires", MetaDataHelper.getEntryPropertyAlias(quota, "entryentity", "expirydate"));
        assertEquals("Quota rate (%)", MetaDataHelper.getEntryPropertyAlias(quota, "subentryentity", "quotarate"));
        assertNull(MetaDataHelper.getEntryPropertyAlias(quota, "entryentity", "quotarate"));
        assertNull(MetaDataHelper.getEntryPropertyAlias(path, "entry", "bdorg"));
    }

    @Test
    void businessAppsDeployed() {
        // Only the first record is expected to count: the second differs in isv, the third in
        // deploystatus ("1" against "2"), and no cas record is saved.
        save("bos_devportal_bizapp", "id", "/KIUHEXROK3D", "number", "cal", "isv", "kingdee", "deploystatus", "2");
        save("bos_devportal_bizapp", "id", "+HKZHSKFXOX", "number", "ap", "isv", "partner", "deploystatus", "2");
        save("bos_devportal_bizapp", "id", "/BBRH+122=39", "number", "ar", "isv", "kingdee", "deploystatus", "1");
        assertTrue(MetaDataHelper.isBizAppExistCal());
        assertFalse(MetaDataHelper.isBizAppExistAp()); // not Kingdee's
        assertFalse(MetaDataHelper.isBizAppExistAr()); // not deployed
        assertFalse(MetaDataHelper.isBizAppExistCas()); // not there
        assertTrue(MetaDataHelper.isBizAppExist("/KIUHEXROK3D"));
        // A null id gives false.
        assertFalse(MetaDataHelper.isBizAppExist(null));
    }

    @Test
    void formsEntitiesAndOperations() {
        assertEquals("Source list", MetaDataHelper.getFormConfig("pm_sourcelist").getCaption().toString());
        assertNull(MetaDataHelper.getFormConfig("pm_nosuchform"));
        assertEquals("pm_sourcelist", MetaDataHelper.getMainEntity("pm_sourcelist").getKey());
        assertEquals("Source list", MetaDataHelper.getMainEntity("pm_sourcelist").getName().toString());
        assertNull(MetaDataHelper.getMainEntity("pm_nosuchform"));
        // Before any language is set, the zh_CN operation name is expected.
        assertEquals("审核", MetaDataHelper.getOpName("pm_sourcelist", "audit"));
        // The language is set on the shared request context, so it stays in effect for the later
        // calls in this method.
        RequestContext.get().setLang("en_US");
        assertEquals("Disable", MetaDataHelper.getOpName("pm_sourcelist", "disable"));
        RequestContext.get().setLang("ja_JP"); // no name in that language: the zh_CN one
        assertEquals("禁用", MetaDataHelper.getOpName("pm_sourcelist", "disable"));
        // An operation the form lacks gives an empty string, unlike the null returned for an
        // unknown form.
        assertEquals("", MetaDataHelper.getOpName("pm_sourcelist", "print"));
    }
}
