/*
 * Checks the three acceptMSResult forms of SourceOutParamterDTO through their getters and through
 * toString.
 */
package kd.scmc.pm.business.service.quotamodel.pojo.msparameter;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;

import org.junit.jupiter.api.Test;

/** Job 32: the sourcing result DTO. */
class SourceOutParamterDTOTest {

    @Test
    void fullResultAndItsText() {
        Date from = new Date(0L);
        SourceOutParamterDTO dto = SourceOutParamterDTO.acceptMSResult(1L, 2L, 3L, "SL01", from, null, true, 4L,
                new BigDecimal("50"), new BigDecimal("5"), null, 7L, 8L);
        // isExist stays null in the full form, and toString never prints it.
        assertEquals(Arrays.asList(1L, 2L, 3L, "SL01", from, null, true, 4L, new BigDecimal("50"), new BigDecimal("5"), null, 7L,
                8L, null), Arrays.asList(dto.getPurchaseOrgId(), dto.getMaterialId(), dto.getSupplierId(), dto.getNumber(),
                dto.getEffectdate(), dto.getExpirydate(), dto.isVmi(), dto.getUnitId(), dto.getMaxbillqty(), dto.getMinbillqty(),
                dto.getPackagebatchqty(), dto.getSrcBillId(), dto.getSrcBillEntryId(), dto.getIsExist()));
        assertEquals("SourceOutParamterDTO [purchaseOrgId=1, materialId=2, supplierId=3, number=SL01, effectdate=" + from
                + ", expirydate=null, isVmi=true, unitId=4, maxbillqty=50, minbillqty=5, packagebatchqty=null, srcBillId=7,"
                + " srcBillEntryId=8]", dto.toString());
    }

    @Test
    void existenceAndSupplierForms() {
        // The three-argument form sets only the source ids and existence; material and supplier
        // stay null.
        SourceOutParamterDTO exists = SourceOutParamterDTO.acceptMSResult(7L, 8L, false);
        assertEquals(Arrays.asList(7L, 8L, false, null, null), Arrays.asList(exists.getSrcBillId(), exists.getSrcBillEntryId(),
                exists.getIsExist(), exists.getMaterialId(), exists.getSupplierId()));
        // A null existence flag stays null; it is not turned into false.
        assertNull(SourceOutParamterDTO.acceptMSResult(null, 8L, null).getIsExist());
        // The two-argument form sets material and supplier only, and every other field prints as
        // null.
        SourceOutParamterDTO supplier = SourceOutParamterDTO.acceptMSResult(2L, 3L);
        assertEquals("SourceOutParamterDTO [purchaseOrgId=null, materialId=2, supplierId=3, number=null, effectdate=null,"
                + " expirydate=null, isVmi=null, unitId=null, maxbillqty=null, minbillqty=null, packagebatchqty=null,"
                + " srcBillId=null, srcBillEntryId=null]", supplier.toString());
    }
}
