/*
 * Checks ReqSumSchemeHelper lookups against saved records. It covers whether a visible, enabled
 * BOTP conversion rule leads from requirement bills back to requirement bills, and which
 * requirement summary scheme counts as the default. It also covers which enabled paths and orgs
 * belong to a summarising org, the entry ids of requirement bills, and the splitting of
 * comma-separated text.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;

class ReqSumSchemeHelperTest {
    static final String REQ = "pm_requirapplybill";
    TestWorld w;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
    }

    static Long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * Saves a botp_convertrule whose source is always a requirement bill; only the target, enabled
     * and visibled flags vary between rules.
     */
    static DynamicObject rule(String target, boolean enabled, boolean visibled) {
        return save("botp_convertrule", "source", REQ, "target", target, "enabled", enabled, "visibled", visibled);
    }

    @Test
    void botpRuleFromRequirementToRequirement() {
        assertFalse(ReqSumSchemeHelper.judgeReqToReqBotpRule()); // no rule
        rule("pm_purapplybill", true, true);
        rule(REQ, true, false);
        rule(REQ, false, true);
        assertFalse(ReqSumSchemeHelper.judgeReqToReqBotpRule()); // only hidden or disabled ones
        // Only a rule that targets requirement bills and is both enabled and visible turns the
        // check true.
        rule(REQ, true, true);
        assertTrue(ReqSumSchemeHelper.judgeReqToReqBotpRule());
    }

    @Test
    void defaultScheme() {
        // With no scheme saved, one method gives null and the other gives 0.
        assertNull(ReqSumSchemeHelper.getDefaultRequireSumScheme());
        assertEquals(0L, ReqSumSchemeHelper.getDefaultReqSumScheme());
        // Flagged as default but disabled, so the lookup below falls back to the enabled RS02, the
        // first one saved.
        save("pm_reqsumscheme", "number", "RS01", "isdefault", true, "enable", "0");
        DynamicObject first = save("pm_reqsumscheme", "number", "RS02", "enable", "1");
        assertEquals(id(first), ReqSumSchemeHelper.getDefaultRequireSumScheme()); // the default is disabled
        save("pm_reqsumscheme", "number", "RS03", "enable", "1");
        // Once an enabled scheme is flagged default, it wins over the enabled ones saved before
        // it.
        DynamicObject marked = save("pm_reqsumscheme", "number", "RS04", "isdefault", true, "enable", "1");
        assertEquals(id(marked), ReqSumSchemeHelper.getDefaultReqSumScheme());
    }

    /**
     * Saves a kind A path of the org, with the requesting orgs as entryentity rows; enable is "1"
     * or "0".
     */
    static DynamicObject path(DynamicObject org, String enable, DynamicObject... requesting) {
        DynamicObject p = newObject("pm_reqpathsettings", "org", org, "reqkind", "A", "enable", enable);
        for (DynamicObject o : requesting) {
            row(p, "entryentity", "bdorg", o);
        }
        return save(p);
    }

    @Test
    void pathsAndTheirOrgs() {
        DynamicObject a = path(w.purOrg, "1", w.settleOrg, w.warehouse);
        DynamicObject b = path(w.purOrg, "1", w.dept);
        path(w.purOrg, "0", w.dept);
        DynamicObject other = path(w.settleOrg, "1", w.warehouse);
        // Only the enabled paths of the summarising org come back, in the order a then b; the
        // disabled path and the settleOrg path are left out.
        assertEquals(Arrays.asList(id(a), id(b)), ReqSumSchemeHelper.getReqSumPathList(id(w.purOrg)));
        // The warehouse appears only as a requesting org, so as a summarising org it has no paths.
        assertTrue(ReqSumSchemeHelper.getReqSumPathList(id(w.warehouse)).isEmpty());
        // the path's requesting orgs and the summarising org itself
        assertEquals(new HashSet<>(Arrays.asList(id(w.settleOrg), id(w.warehouse), id(w.purOrg))),
                ReqSumSchemeHelper.getReqSumOrgSet(id(w.purOrg), id(a)));
        assertEquals(Collections.singleton(id(w.purOrg)), ReqSumSchemeHelper.getReqSumOrgSet(id(w.purOrg), id(other)));
    }

    @Test
    void entryIdsOfRequirementBills() {
        // Two bills with three rows between them; the map built below records each row id against
        // its bill id.
        DynamicObject one = newObject(REQ, "billno", "R1"), two = newObject(REQ, "billno", "R2");
        DynamicObject r1 = row(one, "billentry"), r2 = row(one, "billentry"), r3 = row(two, "billentry");
        save(one);
        save(two);
        DynamicObject three = newObject(REQ, "billno", "R3"); // not asked for
        row(three, "billentry");
        save(three);
        Map<Long, Long> map = new HashMap<>();
        map.put(id(r1), id(one));
        map.put(id(r2), id(one));
        map.put(id(r3), id(two));
        Set<Long> ids = new HashSet<>(Arrays.asList(id(one), id(two)));
        assertEquals(map.keySet(), new HashSet<>(ReqSumSchemeHelper.getPurReqEntryIdList(ids)));
        assertEquals(map, ReqSumSchemeHelper.getPurReqEntryIdMap(ids));
        // An id that matches no bill gives an empty list.
        assertTrue(ReqSumSchemeHelper.getPurReqEntryIdList(Collections.singleton(-1L)).isEmpty());
    }

    @Test
    void splitsText() {
        // Splits on commas; empty or null text gives null rather than an empty array.
        assertArrayEquals(new String[] {"A", "B", "C"}, ReqSumSchemeHelper.convertStrToArray("A,B,C"));
        assertArrayEquals(new String[] {"A"}, ReqSumSchemeHelper.convertStrToArray("A"));
        assertNull(ReqSumSchemeHelper.convertStrToArray(""));
        assertNull(ReqSumSchemeHelper.convertStrToArray(null));
    }
}
