/*
 * Checks SupplierHelper's supplier defaults and filters on the TestWorld suppliers and on sup, an
 * unsaved bd_supplier with business functions 1 and 3. It covers the default address, link man,
 * settlement type and currency, and the other suppliers used for delivery, receiving and
 * invoicing. It also covers the business function and hold filters, filling empty supplier fields
 * on a bill, and the invoice type for each application. Filters are checked by running them as
 * bd_supplier queries and comparing supplier numbers. Tests that read addresses save sup first,
 * because without an id nothing is found.
 */
package kd.scmc.pm.business.helper;

import static kd.scmc.pm.TestWorld.*;
import static kd.scmc.pm.business.helper.SupplierHelper.*;
import static kd.scmc.pm.enums.SupplierFunction.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.*;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scmc.pm.TestWorld;

class SupplierHelperTest {
    TestWorld w;
    DynamicObject sup;

    @BeforeEach
    void setUp() {
        w = TestWorld.create();
        sup = newObject("bd_supplier", "number", "SUP03", "bizfunction", "1,3");
    }

    /**
     * Primary key as Long, or null for a missing object, so null results can be compared directly.
     */
    static Long id(DynamicObject o) {
        return o == null ? null : (Long) o.getPkValue();
    }

    /**
     * Runs the filter as a bd_supplier query and returns the matching numbers sorted, so filters
     * are compared by the suppliers they select.
     */
    static Set<String> numbers(QFilter f) {
        Set<String> s = new TreeSet<>();
        QueryServiceHelper.query("bd_supplier", "number", f.toArray()).forEach(o -> s.add(o.getString("number")));
        return s;
    }

    @Test
    void defaultsOfASupplier() {
        // The fixture supplier w.acme has a default address, link man, settlement type and
        // currency, and w.globex as its invoice supplier.
        assertEquals("1 Harbour Road", getDefaultAddressString(w.acme));
        assertEquals("1 Harbour Road", getDefaultAddress(w.acme));
        assertEquals(id(w.acmeLinkman), getDefaultLinkManId(w.acme));
        assertEquals(id(w.acmeLinkman), getDefaultLinkMan(w.acme));
        assertEquals("LM01", getDefaultLinkManObj(w.acme).getString("number"));
        assertEquals(id(w.settleType), getDefaultSettleTypeId(w.acme));
        assertEquals(id(w.settleType), getDefaultSettleType(w.acme));
        assertEquals(id(w.cny), id(getDefaultSettleCurrency(w.acme)));
        assertEquals(id(w.globex), getOtherSupplierId(w.acme, INVOICE_SUPPLIER_KEY));
        assertEquals(Collections.singleton(id(w.acmeLinkman)), getAllLinkMans(w.acme));
    }

    @Test
    void addressChoice() {
        save(sup);
        Object sid = sup.getPkValue();
        // Saved, but with no addresses yet, so there is no default address id.
        assertNull(getDefaultAddressId(sup));
        save("bd_address", "supplierid", sid, "default", true, "invalid", true, "detailaddress", "Closed");
        assertNull(getDefaultAddressString(sup)); // an invalid address never counts
        // An address without the default flag; it is chosen while no valid default exists.
        DynamicObject any = save("bd_address", "supplierid", sid, "detailaddress", "Side Street");
        assertEquals(id(any), getDefaultAddressId(sup)); // no default: any valid one
        // A valid default address takes over from the non-default one.
        save("bd_address", "supplierid", sid, "default", true, "detailaddress", "Main Street");
        assertEquals("Main Street", getDefaultAddressString(sup));
        assertNull(getDefaultAddressString(null));
        assertNull(getDefaultAddressObj(newObject("bd_supplier"))); // not saved: no id
    }

    @Test
    void linkMen() {
        // The first row is flagged default but is invalid, so the lookup must skip it.
        row(sup, "entry_linkman", "isdefault_linkman", true, "invalid", true);
        DynamicObject first = row(sup, "entry_linkman");
        DynamicObject second = row(sup, "entry_linkman");
        save(sup);
        assertEquals(id(first), getDefaultLinkManId(sup)); // first valid one
        assertEquals(new HashSet<>(Arrays.asList(id(first), id(second))), getAllLinkMans(sup));
        // Changed in memory with no save, and the result changes, so the lookup reads the supplier
        // object passed in.
        second.set("isdefault_linkman", true);
        assertEquals(id(second), getDefaultLinkManId(sup)); // a valid default wins
        assertNull(getDefaultLinkManObj(w.globex)); // none
        assertNull(getDefaultLinkManId(null));
        assertTrue(getAllLinkMans(null).isEmpty());
    }

    @Test
    void settleTypeAndCurrency() {
        // An enabled settlement type set on the supplier itself wins over the fixture one.
        DynamicObject own = save("bd_settlementtype", "number", "ST02", "enable", "1");
        sup.set("settlementtypeid", own);
        assertEquals(id(own), getDefaultSettleTypeId(sup));
        // With no supplier, the fixture settlement type w.settleType is returned.
        assertEquals(id(w.settleType), getDefaultSettleTypeId(null));
        w.settleType.set("enable", "0");
        save(w.settleType);
        assertNull(getDefaultSettleTypeId(w.acme)); // the only default is disabled
        // w.globex has no settlement currency, and a null supplier gives null.
        assertNull(getDefaultSettleCurrency(w.globex));
        assertNull(getDefaultSettleCurrency(null));
    }

    @Test
    void otherSuppliers() {
        // SUP04 has business function 2 only.
        DynamicObject invoiceOnly = save("bd_supplier", "number", "SUP04", "bizfunction", "2");
        sup.set("deliversupplierid", w.globex);
        sup.set("receivingsupplierid", invoiceOnly);
        save(sup);
        // The id lookups return the stored supplier whatever its functions are.
        assertEquals(id(w.globex), getOtherSupplierId(sup, DELIVER_SUPPLIER_KEY));
        assertEquals(id(invoiceOnly), getOtherSupplierId(sup, RECEIVING_SUPPLIER_KEY));
        // An unset invoice supplier, an unknown field name and a null key all give null.
        assertNull(getOtherSupplier(sup, INVOICE_SUPPLIER_KEY));
        assertNull(getOtherSupplier(sup, "paycond"));
        assertNull(getOtherSupplier(sup, null));
        assertNull(getOtherSupplierId(null, DELIVER_SUPPLIER_KEY));
        // with a business function: the other supplier only if it has the function; none set: the supplier itself if it has it
        assertEquals(id(w.globex), id(getOtherSupplierObj(sup, "deliversupplierid", DELIVER)));
        // SUP04 lacks the receive function, so it is refused; sup has no invoice supplier and
        // lacks the invoice function itself, so the next call also gives null.
        assertNull(getOtherSupplierObj(sup, "receivingsupplierid", RECEIVE));
        assertNull(getOtherSupplierObj(sup, "invoicesupplierid", INVOICE));
        // SUP04 has no invoice supplier set, so it falls back to itself, which has the invoice
        // function.
        assertEquals(id(invoiceOnly), id(getOtherSupplierObj(invoiceOnly, "invoicesupplierid", INVOICE)));
        // Without a function argument, the stored supplier comes back unchecked, and when none is
        // stored the supplier itself comes back.
        assertEquals(id(invoiceOnly), id(getOtherSupplierObj(sup, "receivingsupplierid")));
        assertEquals(id(sup), id(getOtherSupplierObj(sup, "invoicesupplierid")));
    }

    @Test
    void deprecatedOtherSupplier() {
        // The form with a third argument returns w.acme's invoice supplier w.globex.
        assertEquals(id(w.globex), getOtherSupplier(w.acme, "invoicesupplierid", "invoicesupplier"));
        // With none stored, sup itself is returned when it has the matching function and no hold.
        assertEquals(id(sup), getOtherSupplier(sup, "deliversupplierid", null));
        assertEquals(id(sup), getOtherSupplier(sup, "receivingsupplierid", null));
        assertNull(getOtherSupplier(sup, "invoicesupplierid", null)); // no function 2
        // The purchase and pay holds together make sup unusable as its own delivery and receiving
        // supplier.
        sup.set("purchasehold", true);
        sup.set("payhold", true);
        assertNull(getOtherSupplier(sup, "deliversupplierid", null));
        assertNull(getOtherSupplier(sup, "receivingsupplierid", null));
        // Even with function 2 added, the invoice hold gives null, and so does having no business
        // functions at all.
        sup.set("bizfunction", "1,2,3");
        sup.set("invoicehold", true);
        assertNull(getOtherSupplier(sup, "invoicesupplierid", null));
        sup.set("bizfunction", null);
        assertNull(getOtherSupplier(sup, "invoicesupplierid", null));
        assertNull(getOtherSupplier(null, "invoicesupplierid", null));
    }

    @Test
    void businessFunctionsAndHolds() {
        // The expected sets also hold SUP01 and SUP02 from TestWorld.
        save(sup); // "1,3"
        save("bd_supplier", "number", "SUP04", "bizfunction", "2");
        save("bd_supplier", "number", "SUP05", "bizfunction", "1,2,3", "purchasehold", true, "invoicehold", true,
                "payhold", true);
        // f1 is the expected purchase, deliver and receive set, and f2 the invoice set; SUP04 is
        // only in f2, and sup (SUP03) only in f1.
        Set<String> f1 = set("SUP01", "SUP02", "SUP03", "SUP05"), f2 = set("SUP01", "SUP02", "SUP04", "SUP05");
        assertEquals(f1, numbers(getPurchaseFilter()));
        assertEquals(f1, numbers(getDeliverFilter()));
        assertEquals(f2, numbers(getInvoiceFilter()));
        assertEquals(f1, numbers(getReceiveFilter())); // "1,3" has 3
        f1.remove("SUP05"); // the supplier on hold left out
        f2.remove("SUP05");
        // The hold filter is chosen by field name: supplier and receivesupplier use the f1 set and
        // invoicesupplier the f2 set, while an unknown field such as org gives null.
        assertEquals(f1, numbers(getBizfunctionAndHoldFilter("supplier")));
        assertEquals(f2, numbers(getBizfunctionAndHoldFilter("invoicesupplier")));
        assertEquals(f1, numbers(getBizfunctionAndHoldFilter("receivesupplier")));
        assertNull(getBizfunctionAndHoldFilter("org"));
        assertTrue(validBizFunction(sup, RECEIVE));
        assertFalse(validBizFunction(sup, INVOICE));
        assertFalse(validBizFunction(sup, null));
        assertFalse(validBizFunction(null, PURCHASE));
        assertFalse(validBizFunction(newObject("bd_supplier"), PURCHASE)); // no functions
        // isPurchaseHold reads the flag on the object passed in, which is changed here without
        // saving.
        assertFalse(isPurchaseHold(sup));
        sup.set("purchasehold", true);
        assertTrue(isPurchaseHold(sup));
        assertFalse(isPurchaseHold(null));
    }

    static Set<String> set(String... s) {
        return new TreeSet<>(Arrays.asList(s));
    }

    @Test
    void nullToDefaultAndInvoiceType() {
        // The bill starts with an invoice supplier already set.
        DynamicObject bill = newObject("pm_purorderbill", "invoicesupplier", w.globex);
        // Only the named fields that are empty get the supplier, so the invoice supplier already
        // set is kept; a null name in the list causes no failure.
        nullToDefault(bill, w.acme, "supplier", null, "invoicesupplier");
        assertEquals(id(w.acme), id(bill.getDynamicObject("supplier")));
        assertEquals(id(w.globex), id(bill.getDynamicObject("invoicesupplier")));
        // A null array of names changes nothing, so receivesupplier stays empty.
        nullToDefault(bill, w.acme, (String[]) null);
        assertNull(bill.get("receivesupplier"));

        // One invoice type with two business types, for applications ap and pm; getInvoiceType
        // picks one by application number.
        DynamicObject special = save("bd_invoicetype", "number", "IT01");
        save("bd_invoicebiztype", "number", "IBT-AP", "invoicetype", special, "appnumber", "ap");
        DynamicObject pm = save("bd_invoicebiztype", "number", "IBT-PM", "invoicetype", special, "appnumber", "pm");
        sup.set("invoicecategory", special);
        assertEquals(id(pm), id(getInvoiceType(sup, "pm")));
        // No business type exists for ar, so the result is null.
        assertNull(getInvoiceType(sup, "ar"));
        assertNull(getInvoiceType(w.acme, "pm")); // no invoice type on the supplier
        assertNull(getInvoiceType(null, "pm"));
    }
}
