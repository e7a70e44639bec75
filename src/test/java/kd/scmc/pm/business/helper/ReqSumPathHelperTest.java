/*
 * Checks how ReqSumPathHelper decides whether each request, given by requesting org, requirement
 * kind and material, is gathered along a pm_reqpathsettings path. It also checks how material
 * groups are expanded into materials. setUp saves a group tree keyed by long number, each group
 * holding one material. Tests save paths with path and then call query, whose results are keyed
 * k1, k2 and so on in request order. A gathered request shows "false", and any other shows "true".
 * The group tests feed the two maps from getMaterialGroupMultiValue into getMaterialList.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.TestWorld;
import kd.scmc.pm.business.helper.ReqSumPathHelper.InParameter;
import kd.scmc.pm.business.helper.ReqSumPathHelper.MaterialGroupInfo;
import kd.scmc.pm.business.helper.ReqSumPathHelper.OutParameter;

class ReqSumPathHelperTest {
    TestWorld w;
    DynamicObject g01, g0101, g010101, g02;
    /**
     * Ids of the bd_material master records and of the three fixture orgs, kept as longs because
     * query takes them as its org and material arguments.
     */
    long bolt, nut, m03, m06, p01, s01, w01;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        bolt = id(w.bolt.getDynamicObject("masterid"));
        nut = id(w.nut.getDynamicObject("masterid"));
        DynamicObject m3 = save("bd_material", "number", "M03"), m6 = save("bd_material", "number", "M06");
        m03 = id(m3);
        m06 = id(m6);
        p01 = id(w.purOrg);
        s01 = id(w.settleOrg);
        w01 = id(w.warehouse);
        // bolt in 01, M03 in its sub-group 01.01, M06 in 01.01.01, nut in 02
        g01 = group("01", w.bolt.getDynamicObject("masterid"));
        g0101 = group("01.01", m3);
        g010101 = group("01.01.01", m6);
        g02 = group("02", w.nut.getDynamicObject("masterid"));
    }

    static long id(DynamicObject o) {
        return (Long) o.getPkValue();
    }

    /**
     * Saves a group whose number equals its long number and links the material to it with a
     * bd_materialgroupdetail row; sub-groups are found through the long number, so the dotted text
     * sets the tree.
     */
    static DynamicObject group(String longNumber, DynamicObject material) {
        DynamicObject g = save("bd_materialgroup", "number", longNumber, "longnumber", longNumber);
        save("bd_materialgroupdetail", "material", material, "group", g);
        return g;
    }

    /** A path of the summarising org: materials (bd_material ids) or groups in "entry", requesting orgs in "entryentity". */
    static void path(DynamicObject org, String kind, String enable, Object[] materials, DynamicObject[] groups,
            DynamicObject... requesting) {
        // The path stays unsaved until its entry rows are added, so one save stores them all;
        // enable is the text flag "1" or "0".
        DynamicObject p = newObject("pm_reqpathsettings", "org", org, "reqkind", kind, "enable", enable);
        for (Object m : materials) {
            // Materials go in as raw ids through material_id, because callers pass bd_material ids
            // rather than objects.
            row(p, "entry").set("material_id", m);
        }
        for (DynamicObject g : groups) {
            row(p, "entry", "materialgroup", g);
        }
        for (DynamicObject o : requesting) {
            row(p, "entryentity", "bdorg", o);
        }
        save(p);
    }

    /**
     * Reads the arguments three at a time, as org id, kind and material id, and keys each request
     * by its position; six arguments give k1 and k2.
     */
    static Map<String, String> query(Object... orgKindMaterial) {
        List<InParameter> in = new ArrayList<>();
        for (int i = 0; i < orgKindMaterial.length; i += 3) {
            in.add(new InParameter((Long) orgKindMaterial[i], (String) orgKindMaterial[i + 1], (Long) orgKindMaterial[i + 2],
                    "k" + (i / 3 + 1)));
        }
        Map<String, String> out = new TreeMap<>();
        for (OutParameter o : ReqSumPathHelper.queryReqGatherPath(in)) {
            out.put(o.getUniqueKey(), o.getValue());
        }
        return out;
    }

    /**
     * The i-th value goes under k(i+1), matching the keys that query produces.
     */
    static Map<String, String> expect(String... values) {
        Map<String, String> m = new TreeMap<>();
        for (int i = 0; i < values.length; i++) {
            m.put("k" + (i + 1), values[i]);
        }
        return m;
    }

    @Test
    void requestingOrgOfACoveringPathGathersInsteadOfApplying() {
        // A kind A path of P01 covering group 01, with S01 as its only requesting org.
        path(w.purOrg, "A", "1", new Object[0], new DynamicObject[] {g01}, w.settleOrg);
        // S01 requests bolt (group 01), M03 (01.01), M06 (01.01.01): gathered; nut not covered; W01 requests nothing;
        // kind B is not the path's kind
        assertEquals(expect("false", "false", "false", "true", "true", "true"),
                query(s01, "A", bolt, s01, "A", m03, s01, "A", m06, s01, "A", nut, w01, "A", bolt, s01, "B", bolt));
    }

    @Test
    void pathWithNothingMaintainedCoversAllMaterials() {
        path(w.purOrg, "C", "1", new Object[0], new DynamicObject[0], w.warehouse); // kind C: every kind
        path(w.purOrg, "A", "1", new Object[0], new DynamicObject[] {g01}, w.settleOrg);
        path(w.purOrg, "A", "0", new Object[] {nut}, new DynamicObject[0], w.settleOrg); // disabled
        // W01: any material of any kind gathered; S01's path covers group 01 only; P01 only summarises
        assertEquals(expect("false", "false", "true", "false", "true"),
                query(w01, "B", nut, w01, "A", bolt, s01, "A", nut, s01, "A", bolt, p01, "A", nut));
    }

    @Test
    void summarisingOrgThatAlsoRequests() {
        path(w.purOrg, "A", "1", new Object[0], new DynamicObject[] {g01}, w.settleOrg);
        path(w.settleOrg, "A", "1", new Object[] {nut}, new DynamicObject[0], w.purOrg);
        // P01 summarises bolt and requests nut from S01; S01 the other way round
        assertEquals(expect("true", "false", "true", "false"),
                query(p01, "A", bolt, p01, "A", nut, s01, "A", nut, s01, "A", bolt));
        // Kind matters: after this path, P01's kind A bolt request stays "true", while its kind B
        // request becomes "false".
        path(w.settleOrg, "B", "1", new Object[0], new DynamicObject[] {g01}, w.purOrg);
        // now P01 also requests group 01 (kind B) from S01
        assertEquals(expect("true", "false"), query(p01, "A", bolt, p01, "B", bolt));
    }

    static Set<Long> set(Long... ids) {
        return new TreeSet<>(Arrays.asList(ids));
    }

    @Test
    void materialsOfGroupsAndSubGroups() {
        // Asking for group 01 reads its sub-groups 01.01 and 01.01.01 into the group level map, so
        // the materials of 01 include those of both sub-groups.
        MaterialGroupInfo top = ReqSumPathHelper.getMaterialGroupMultiValue(Collections.singleton(id(g01)));
        assertEquals(set(id(g0101), id(g010101)), new TreeSet<>(top.getGroupLevel().get(id(g01))));
        // Wrapped in a TreeSet because getMaterialList returns a list, whose order and repeats are
        // not what is checked.
        assertEquals(set(bolt, m03, m06), new TreeSet<>(list(top, g01)));
        assertEquals(set(m03), new TreeSet<>(list(top, g0101))); // only 01's sub-groups were read
        // Group 02 was not asked for, so this info yields no materials for it.
        assertTrue(list(top, g02).isEmpty());
        MaterialGroupInfo mid = ReqSumPathHelper.getMaterialGroupMultiValue(new HashSet<>(Arrays.asList(id(g0101), id(g02))));
        assertEquals(set(m03, m06, nut), new TreeSet<>(list(mid, g0101, g02)));
        // An empty list of group ids gives an empty material list, even when the info holds data.
        assertTrue(ReqSumPathHelper.getMaterialList(new ArrayList<>(), mid.getValue(), mid.getGroupLevel()).isEmpty());
        // nothing maintained: no groups asked, or a group without materials
        MaterialGroupInfo none = ReqSumPathHelper.getMaterialGroupMultiValue(new HashSet<>());
        // With no groups asked, both maps are empty, and any later lookup returns nothing.
        assertTrue(none.getValue().isEmpty() && none.getGroupLevel().isEmpty());
        assertTrue(list(none, g01).isEmpty());
        // Group 03 has no detail row, so no material is linked to it.
        DynamicObject empty = save("bd_materialgroup", "number", "03", "longnumber", "03");
        MaterialGroupInfo bare = ReqSumPathHelper.getMaterialGroupMultiValue(Collections.singleton(id(empty)));
        assertTrue(bare.getValue().isEmpty() && list(bare, empty).isEmpty());
    }

    @Test
    void subGroupsAreThoseWhoseLongNumberStartsWithTheGroups() {
        DynamicObject m5 = save("bd_material", "number", "M05");
        group("01.02", m5); // holds "02" but lies under 01
        path(w.purOrg, "A", "1", new Object[0], new DynamicObject[] {g01}, w.settleOrg);
        path(w.purOrg, "B", "1", new Object[0], new DynamicObject[] {g02}, w.warehouse);
        MaterialGroupInfo both = ReqSumPathHelper.getMaterialGroupMultiValue(new HashSet<>(Arrays.asList(id(g01), id(g02))));
        // Sub-groups are matched by long-number prefix: "01.02" does not start with "02", so the
        // group level of 02 is empty and its only material is the nut.
        assertTrue(both.getGroupLevel().get(id(g02)).isEmpty());
        assertEquals(set(nut), new TreeSet<>(list(both, g02)));
        // W01's kind B path covers group 02 alone, so the request for M05 stays "true" while the
        // nut request is gathered ("false").
        assertEquals(expect("true", "false"), query(w01, "B", id(m5), w01, "B", nut));
    }

    /**
     * Turns the groups into ids and asks getMaterialList for all their materials, using both maps
     * from a single getMaterialGroupMultiValue call.
     */
    static List<Long> list(MaterialGroupInfo info, DynamicObject... groups) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject g : groups) {
            ids.add(id(g));
        }
        return ReqSumPathHelper.getMaterialList(ids, info.getValue(), info.getGroupLevel());
    }
}
