/*
 * Checks QuotaHelper's quota lookups against a fresh TestWorld that is built before each test.
 * Assignments are saved as pm_quotaassign rows. They are found through a map whose key is the org
 * id and the material id joined by an underscore, the same key that getUniqueKey builds. The quota
 * pattern is read from the t_pm_quotapattern table on the scm route.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.scmc.pm.TestWorld;

/** Job 26: quota lookups. */
class QuotaHelperTest {

    private TestWorld w;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
    }

    /**
     * Collects the primary keys of the given objects, cast to Long, into the id sets the query
     * takes; the same object given twice adds one id.
     */
    private static HashSet<Long> ids(DynamicObject... objs) {
        HashSet<Long> ids = new HashSet<>();
        for (DynamicObject o : objs) {
            ids.add((Long) o.getPkValue());
        }
        return ids;
    }

    @Test
    void quotaAssignmentsAreFoundByOrgAndMaterial() {
        DynamicObject boltAssign = save("pm_quotaassign", "org", w.purOrg, "material", w.bolt);
        save("pm_quotaassign", "org", w.purOrg, "material", w.nut);
        save("pm_quotaassign", "org", w.settleOrg, "material", w.bolt);
        // Only the purOrg and bolt pair is asked for, so the nut row and the settleOrg row must be
        // filtered out, leaving one entry that maps to the bolt assignment's id.
        Map<String, Long> found = QuotaHelper.queryQuotaAssignFromDB(ids(w.purOrg), ids(w.bolt));
        assertEquals(Map.of(w.purOrg.getPkValue() + "_" + w.bolt.getPkValue(), (Long) boltAssign.getPkValue()), found);
        // With two orgs and two materials asked, each saved pair whose org and material are both
        // in the sets comes back; settleOrg with nut was never saved, so three keys are expected,
        // not four.
        assertEquals(Set.of(w.purOrg.getPkValue() + "_" + w.nut.getPkValue(), w.settleOrg.getPkValue() + "_" + w.bolt.getPkValue(),
                w.purOrg.getPkValue() + "_" + w.bolt.getPkValue()),
                QuotaHelper.queryQuotaAssignFromDB(ids(w.purOrg, w.settleOrg), ids(w.bolt, w.nut)).keySet());
    }

    @Test
    void uniqueKeyJoinsOrgAndMaterialWithZeroForMissing() {
        assertEquals("5_7", QuotaHelper.getUniqueKey(5L, 7L));
        // A null org or material becomes 0 in its place, so (null, 7) gives 0_7.
        assertEquals("0_7", QuotaHelper.getUniqueKey(null, 7L));
        assertEquals("5_0", QuotaHelper.getUniqueKey(5L, null));
        assertEquals(w.purOrg.getPkValue() + "_" + w.nut.getPkValue(), QuotaHelper.getUniqueKey(w.purOrg, w.nut));
        assertEquals("0_" + w.nut.getPkValue(), QuotaHelper.getUniqueKey(null, w.nut));
        assertEquals(w.purOrg.getPkValue() + "_0", QuotaHelper.getUniqueKey(w.purOrg, (DynamicObject) null));
    }

    @Test
    void quotaParamIsReadFromTheScmTable() throws Exception {
        // With no table row yet the helper gives an empty string, not null.
        assertEquals("", QuotaHelper.queryQuotaParam(), "no row yet");
        // Written with plain SQL on the scm route, straight into the table and column that the
        // helper reads.
        DB.execute(new DBRoute("scm"), "insert into t_pm_quotapattern (fid, fquotapattern) values (?, ?)", 1L, "B");
        assertEquals("B", QuotaHelper.queryQuotaParam());
    }
}
