package kd.macc.sca.feealloc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Runner;
import kd.bos.standin.Store;

/** Material allocation: standards, usage collection, allocation and its report, played through the runner. */
class MatAllocTest {

    /** The shared data with extra rows (entity to rows) and the steps. */
    static String play(String extra, String steps) {
        try (InputStream in = MatAllocTest.class.getResourceAsStream("matalloc-data.json")) {
            JSONObject data = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
            if (extra != null) {
                JSONObject more = JSON.parseObject(extra, Feature.OrderedField);
                more.forEach((k, v) -> {
                    JSONArray rows = data.getJSONArray(k) == null ? new JSONArray() : data.getJSONArray(k);
                    rows.addAll((JSONArray) v);
                    data.put(k, rows);
                });
            }
            JSONObject script = new JSONObject(true);
            script.put("user", 1);
            script.put("org", 100);
            script.put("data", data);
            script.put("steps", JSON.parseArray(steps));
            String out = Runner.play(script.toJSONString());
            return out;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static DynamicObject alloc(long matCollectEntry) {
        for (DynamicObject row : Store.rows("sca_matalloc")) {
            if (row.getLong("matcollect") == matCollectEntry) {
                return row;
            }
        }
        return null;
    }

    @Test
    void standardFormAndSaveRules() {
        String out = play(null, "["
                + "{'do':'new','form':'sca_matallocstd','app':'sca','params':{'orgId':'100'}},"
                + "{'do':'f7','field':'costcenter'},"
                + "{'do':'set','field':'costaccount','value':11},"
                + "{'do':'addrow','entry':'allocentry'},{'do':'op','key':'newentry'},"
                + "{'do':'set','field':'costcenter','value':301,'row':0},"
                + "{'do':'set','field':'bmaterial','value':501,'row':0},"
                + "{'do':'set','field':'materialgroup','value':701,'row':0},"
                + "{'do':'set','field':'costdriver','value':901,'row':0},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'materialgroup','value':null,'row':0},"
                + "{'do':'set','field':'costaccount','value':10},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'bmaterial','value':502,'row':0},"
                + "{'do':'op','key':'save'},"
                + "{'do':'set','field':'auxpty','value':1,'row':0},"
                + "{'do':'op','key':'save'}]".replace('\'', '"'));
        assertTrue(out.contains("\"appnum\":\"sca\"") || out.contains("appnum=sca"), out);
        assertTrue(out.contains("物料和物料分类不能同时录入"), out);
        assertTrue(out.contains("已经在STD-1单据中设置分配标准"), out);
        assertTrue(out.contains("需输入物料辅助属性"), out);
        DynamicObject saved = Store.rows("sca_matallocstd").get(1);
        assertEquals("1900-01-01", new java.text.SimpleDateFormat("yyyy-MM-dd").format(saved.getDate("effectdate")));
    }

    @Test
    void effectControlKeepsHistory() {
        String out = play("{'cad_sysparam': [{'id': 1, 'actorg': 100, 'tab': 'settingtabpage', 'appnum': 'sca', 'effectcontrol': 'sca_matallocstd'}]}"
                .replace('\'', '"'), "["
                + "{'do':'open','form':'sca_matallocstd','app':'sca','id':50},"
                + "{'do':'click','item':'bar_unaudit'},"
                + "{'do':'print','entity':'sca_matallocstd'},"
                + "{'do':'click','item':'bar_audit'},"
                + "{'do':'click','item':'bar_delete'}]".replace('\'', '"'));
        assertTrue(out.contains("sca_matallocstd: 2 row(s)"), out);
        assertTrue(out.contains("单据不允许删除"), out);
        assertEquals(1, Store.rows("sca_matallocstd").size(), out);
        assertEquals("C", Store.row("sca_matallocstd", 50L).getString("billstatus"));
    }

    @Test
    void importAndAllocate() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'print','entity':'sca_matalloc'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'bar_allocate'},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_confirm'},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_confirm'},"
                + "{'do':'link','field':'billno','id':100000012},"
                + "{'do':'select','ids':[100000011]},"
                + "{'do':'click','item':'bar_unconfirm'}]".replace('\'', '"'));
        assertTrue(out.contains("引入材料耗用分配单3张，分配成功2张"), out);
        assertTrue(out.contains("引入材料耗用分配单0张，分配成功0张"), out);
        assertTrue(out.contains("MUC-1-1未分配或已确认，不能确认"), out);
        DynamicObject m1 = alloc(6001L);
        assertEquals("B", m1.getString("allocstatus"));
        assertEquals(1, m1.getDynamicObjectCollection("entryentity").size(), out);
        assertEquals(0, new java.math.BigDecimal("8").compareTo(m1.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        DynamicObject m2 = alloc(6002L);
        assertEquals(0, new java.math.BigDecimal("3").compareTo(m2.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("qty")));
        assertEquals("2", alloc(6003L).getString("alloctype"));
    }

    @Test
    void useCollectionImportAndForm() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matusecollect','app':'sca'},"
                + "{'do':'click','item':'sysimport'},"
                + "{'do':'close'},"
                + "{'do':'answer','result':'Yes'},"
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},"
                + "{'do':'set','field':'showqty','value':9.5,'row':0},"
                + "{'do':'f7','field':'costobject'},"
                + "{'do':'f7','field':'location','row':0},"
                + "{'do':'set','field':'qty','value':0,'row':1},"
                + "{'do':'op','key':'save'}]".replace('\'', '"'));
        assertTrue(out.contains("引入材料耗用归集单1张。1行未引入"), out);
        assertTrue(out.contains("cad_colreport"), out);
        assertEquals(2, Store.rows("sca_matusecollect").size(), out);
        assertTrue(out.contains("请先选择仓库"), out);
        assertTrue(out.contains("数量≠0"), out);
    }

    @Test
    void unauditAsksAndDeletesAllocation() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'open','form':'sca_matusecollect','app':'sca','id':60},"
                + "{'do':'op','key':'unaudit'},"
                + "{'do':'answer','result':'Yes'}]".replace('\'', '"'));
        assertTrue(out.contains("已经进行分配，反审核会删除分配结果"), out);
        assertEquals(0, Store.rows("sca_matalloc").size(), out);
        assertEquals("A", Store.row("sca_matusecollect", 60L).getString("billstatus"));
    }

    @Test
    void report() {
        String out = play(null, "["
                + "{'do':'list','form':'sca_matalloc','app':'sca'},"
                + "{'do':'click','item':'importcollc'},"
                + "{'do':'close'},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca','filter':{'costaccount':0}},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca','filter':{'matcollectbillnos':'OTHER'}},"
                + "{'do':'report','form':'sca_matallocrpt','app':'sca'},"
                + "{'do':'reportlink','field':'matcollectbillno','row':0},"
                + "{'do':'f7','field':'mulcostobejctentry'},"
                + "{'do':'click','item':'matcollectbillnos'},"
                + "{'do':'close','data':{'content':'A1\\nA2','operateType':'btnok'}},"
                + "{'do':'op','key':'reset'},"
                + "{'do':'model'}]".replace('\'', '"'));
        assertTrue(out.contains("请确认成本账簿后再查询"), out);
        assertTrue(out.contains("sca_matallocrpt: 0 row(s)"), out);
        assertTrue(out.contains("sca_matallocrpt: 4 row(s)"), out);
        assertTrue(out.contains("orgnum=100(O1), allocbillno=MUC-1-2, matcollectbillno=MUC-1, period=2024-01, costcenter=CC1, submaterial=M2, useqty=4, allocstatus=B, costobject=CO2"), out);
        assertTrue(out.contains("form shown: sca_matusecollect {viewOnly=view} id=60"), out);
        assertTrue(out.contains("sca_matallocrpt {org=100(O1), costaccount=10(CA1), appnum=sca}"), out);
    }
}
