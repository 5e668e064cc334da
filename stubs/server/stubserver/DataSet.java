// Stand-in for the back end's word data: a small data set of its own (categories, sub-categories and
// entries, as model.NewCategory / NewSubCategory / NewLocalism read it), the zip that /datainfo points at,
// the HuYi rows of /huyi, and the dialect recordings of /downloadFyFile (short tones it makes itself).
package stubserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class DataSet {

    // id|title (a category without sub-categories lists its own entries)
    static final String[] CATS = {"1|日常用语", "2|购物出行", "3|俗语", "4|时间日子", "5|人物称呼"};
    // id|category id|title
    static final String[] SUBS = {"101|1|问候", "102|1|饮食", "201|2|购物", "202|2|交通",
            "301|3|常用俗语", "302|3|歇后语", "501|5|家人", "502|5|朋友"};
    // id|category (sub-category id, or category id)|localism|its jyutping|mandarin|its pinyin|recordings
    // (m = male "record", f = female "recordF")|schema
    static final String[] ROWS = {
            "1001|101|早晨|zou2 san4|早上好|zao shang hao|mf|0",
            "1002|101|你好|nei5 hou2|你好|ni hao|mf|0",
            "1003|101|多谢|do1 ze6|谢谢|xie xie|m|0",
            "1004|101|唔该|m4 goi1|劳驾|lao jia|f|0",
            "1005|101|拜拜|baai1 baai3|再见|zai jian||0",
            "1006|101|侬好|nong hau|你好|ni hao|m|2",
            "1011|102|饮茶|jam2 caa4|喝茶|he cha|mf|0",
            "1012|102|食饭|sik6 faan6|吃饭|chi fan|mf|0",
            "1013|102|好好食|hou2 hou2 sik6|很好吃|hen hao chi|m|0",
            "1014|102|埋单|maai4 daan1|结账|jie zhang|mf|0",
            "2001|201|几多钱|gei2 do1 cin2|多少钱|duo shao qian|mf|0",
            "2002|201|好贵|hou2 gwai3|很贵|hen gui|m|0",
            "2003|201|平啲啦|peng4 di1 laa1|便宜点吧|pian yi dian ba|mf|0",
            "2004|201|一百蚊|jat1 baak3 man1|100块|100 kuai|mf|0",
            "2011|202|搭巴士|daap3 baa1 si2|坐公交车|zuo gong jiao che|mf|0",
            "2012|202|的士|dik1 si2|出租车|chu zu che|f|0",
            "2013|202|落车|lok6 ce1|下车|xia che|mf|0",
            "2014|202|喺边度|hai2 bin1 dou6|在哪里|zai na li||0",
            "3001|301|揾食|wan2 sik6|谋生|mou sheng|mf|0",
            "3002|301|冇问题|mou5 man6 tai4|没问题|mei wen ti|mf|0",
            "3003|301|得闲饮茶|dak1 haan4 jam2 caa4|有空喝茶|you kong he cha|m|0",
            "3004|301|夹份|gaap3 fan2|AA制|AA zhi|mf|0",
            "3011|302|咸鱼翻生|haam4 jyu4 faan1 saang1|起死回生|qi si hui sheng|mf|0",
            "3012|302|火烧旗杆，长炭|fo2 siu1 kei4 gon1, coeng4 taan3|长叹|chang tan|m|0",
            "4001|4|三点钟|saam1 dim2 zung1|3点钟|3 dian zhong|mf|0",
            "4002|4|今日|gam1 jat6|今天|jin tian|mf|0",
            "4003|4|听日|ting1 jat6|明天|ming tian|f|0",
            "4004|4|寻日|cam4 jat6|昨天|zuo tian|mf|0",
            "4005|4|一阵间|jat1 zan6 gaan1|一会儿|yi hui er||0",
            "5001|501|老豆|lou5 dau6|爸爸|ba ba|mf|0",
            "5002|501|阿妈|aa3 maa1|妈妈|ma ma|mf|0",
            "5003|501|细路|sai3 lou6|小孩|xiao hai|m|0",
            "5011|502|老友|lou5 jau5|好朋友|hao peng you|mf|0",
            "5012|502|靓仔|leng3 zai2|帅哥|shuai ge|mf|0",
            "5013|502|靓女|leng3 neoi5|美女|mei nv|f|0"};

    final JSONArray cats = new JSONArray();
    final Map<Long, JSONObject> entries = new LinkedHashMap<>();
    final byte[] zip;
    final String md5;

    /** Builds the data, its zip, and writes each named recording into dir/record once. */
    DataSet(File dir) throws IOException {
        Map<Long, JSONObject> groups = new LinkedHashMap<>();
        for (String c : CATS) {
            String[] s = c.split("\\|");
            JSONObject o = group(s[0], s[1]);
            o.put("subId", 0);
            o.put("subC", new JSONArray());
            cats.add(o);
            groups.put(o.getLong("id"), o);
        }
        for (String c : SUBS) {
            String[] s = c.split("\\|");
            JSONObject o = group(s[0], s[2]);
            JSONObject cat = groups.get(Long.parseLong(s[1]));
            cat.getJSONArray("subC").add(o);
            cat.put("isyezi", 0);
            groups.put(o.getLong("id"), o);
        }
        File rec = new File(dir, "record");
        rec.mkdirs();
        for (String r : ROWS) {
            String[] s = r.split("\\|", -1);
            JSONObject e = new JSONObject(true);
            long id = Long.parseLong(s[0]);
            e.put("id", id);
            e.put("localism", s[2]);
            e.put("mandarin", s[4]);
            e.put("record", s[6].contains("m") ? "yue_" + id + "_m.wav" : "");
            e.put("recordF", s[6].contains("f") ? "yue_" + id + "_f.wav" : "");
            char first = s[4].charAt(0);
            e.put("mand_label", first < 128 ? "#" : s[5].substring(0, 1).toUpperCase());
            e.put("loc_label", s[3].substring(0, 1).toUpperCase());
            e.put("loc_pinyin", s[3]);
            e.put("mand_pinyin", s[5]);
            e.put("category", Integer.parseInt(s[1]));
            e.put("schema", Integer.parseInt(s[7]));
            groups.get(Long.parseLong(s[1])).getJSONArray("content").add(e);
            entries.put(id, e);
            int n = marks(s[2]);
            for (String name : new String[]{e.getString("record"), e.getString("recordF")}) {
                File f = new File(rec, name);
                if (!name.isEmpty() && !f.exists()) {
                    Files.write(f.toPath(), tone(n, name.endsWith("_m.wav") ? 180 : 260));
                }
            }
        }
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        try (ZipOutputStream zo = new ZipOutputStream(bo)) {
            ZipEntry ze = new ZipEntry("data.txt");
            ze.setTime(1704067200000L); // fixed, so the md5 stays the same from one start to the next
            zo.putNextEntry(ze);
            zo.write(cats.toJSONString().getBytes(StandardCharsets.UTF_8));
            zo.closeEntry();
        }
        zip = bo.toByteArray();
        md5 = md5(zip);
    }

    private static JSONObject group(String id, String title) {
        JSONObject o = new JSONObject(true);
        o.put("id", Long.parseLong(id));
        o.put("img", 0);
        o.put("large_img", 0);
        o.put("title", title);
        o.put("isyezi", 1);
        o.put("content", new JSONArray());
        return o;
    }

    /** HuYi rows: per schema, the pairs Mandarin (m) / dialect (l) of its entries. */
    JSONArray huyi() {
        Map<Integer, JSONObject> rows = new LinkedHashMap<>();
        for (JSONObject e : entries.values()) {
            JSONObject h = rows.get(e.getInteger("schema"));
            if (h == null) {
                h = new JSONObject(true);
                h.put("scheme", e.getInteger("schema"));
                h.put("txt", new JSONArray());
                rows.put(e.getInteger("schema"), h);
            }
            JSONObject t = new JSONObject(true);
            t.put("m", e.getString("mandarin"));
            t.put("l", e.getString("localism"));
            h.getJSONArray("txt").add(t);
        }
        return new JSONArray(new java.util.ArrayList<Object>(rows.values()));
    }

    /** The number of marks a take of this text gets: one per character, full-width commas left out. */
    static int marks(String text) {
        return text.replace("，", "").length();
    }

    /** A 16-bit mono 8 kHz WAV: one 0.2 s tone burst per character. */
    static byte[] tone(int chars, double hz) {
        int rate = 8000, per = rate / 5, n = per * chars;
        byte[] w = header(n * 2, rate);
        for (int i = 0; i < n; i++) {
            double env = Math.sin(Math.PI * (i % per) / per);
            int v = (int) (8000 * env * Math.sin(2 * Math.PI * hz * i / rate));
            w[44 + 2 * i] = (byte) v;
            w[45 + 2 * i] = (byte) (v >> 8);
        }
        return w;
    }

    /** A 44-byte PCM WAV header (mono, 16 bit) followed by room for len data bytes. */
    static byte[] header(int len, int rate) {
        java.nio.ByteBuffer b = java.nio.ByteBuffer.allocate(44 + len).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + len).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(len);
        return b.array();
    }

    static String md5(byte[] b) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(b)) sb.append(String.format("%02x", x));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
