// Stand-in for the record-processing server (ZeroMQ REP, common/NetUtil's peer). Real scoring and speech
// recognition need a speech engine; this plain stand-in answers from the take's own energy instead:
// PROCESS_RECORD (byte 0 = 9, then the take's wav file name, '\n', then the wav bytes) gets, for an
// entry's take (name starting with its id), one mark per character of its localism text, commas between
// ("1" where that share of the audio is voiced, "0" where silent; "2" alone for a schema or entry it
// doesn't score), and for a translation take (name starting with "tr") JSON {ret, message}.
package stubserver;

import com.alibaba.fastjson.JSONObject;

import org.zeromq.ZMQ;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

final class RecordServer extends Thread {

    static final int PROCESS_RECORD = 9;
    /** RMS (of 32768) above which a stretch of audio counts as voiced. */
    static final double VOICED = 300;

    private final DataSet data;
    private final ZMQ.Context ctx = ZMQ.context(1);
    private final ZMQ.Socket sock = ctx.socket(ZMQ.REP);
    final int port;
    private volatile boolean on = true;

    RecordServer(DataSet data, int port) {
        this.data = data;
        sock.setLinger(0);
        sock.setReceiveTimeOut(200);
        if (port == 0) {
            this.port = sock.bindToRandomPort("tcp://127.0.0.1");
        } else {
            sock.bind("tcp://127.0.0.1:" + port);
            this.port = port;
        }
    }

    @Override
    public void run() {
        while (on) {
            byte[] req = sock.recv(0);
            if (req == null) continue;
            String reply;
            try {
                reply = answer(req);
            } catch (RuntimeException e) {
                reply = "{\"ret\":1,\"message\":\"" + e + "\"}";
            }
            sock.send(reply.getBytes(StandardCharsets.UTF_8), 0);
        }
        sock.close();
        ctx.term();
    }

    void finish() throws InterruptedException {
        on = false;
        join();
    }

    String answer(byte[] req) {
        int nl = 1;
        while (nl < req.length && req[nl] != '\n') nl++;
        String name = new String(req, 1, nl - 1, StandardCharsets.UTF_8).trim();
        name = name.substring(name.lastIndexOf('/') + 1);
        String reply;
        if (req[0] != PROCESS_RECORD) {
            reply = "{\"ret\":1,\"message\":\"unknown command " + req[0] + "\"}";
        } else {
            short[] pcm = pcm(req, Math.min(nl + 1, req.length));
            reply = name.startsWith("tr") ? translate(pcm) : score(name, pcm);
        }
        System.out.println("[server] record cmd=" + req[0] + " " + name + " (" + req.length + " bytes) -> " + reply);
        return reply;
    }

    private String score(String name, short[] pcm) {
        int d = 0;
        while (d < name.length() && Character.isDigit(name.charAt(d))) d++;
        JSONObject e = d == 0 ? null : data.entries.get(Long.parseLong(name.substring(0, d)));
        if (e == null || e.getIntValue("schema") != 0) return "2";
        int n = DataSet.marks(e.getString("localism"));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) sb.append(',');
            sb.append(rms(pcm, (int) ((long) pcm.length * i / n), (int) ((long) pcm.length * (i + 1) / n)) > VOICED ? "1" : "0");
        }
        return sb.toString();
    }

    private String translate(short[] pcm) {
        int frame = rate / 50, voiced = 0;
        for (int i = 0; i + frame <= pcm.length; i += frame) {
            if (rms(pcm, i, i + frame) > VOICED) voiced++;
        }
        JSONObject o = new JSONObject(true);
        o.put("ret", voiced == 0 ? 1 : 0);
        o.put("message", voiced == 0 ? "没有听到语音"
                : String.format("听到 %.1f 秒的语音（录音共 %.1f 秒）", voiced / 50.0, pcm.length / (double) rate));
        return o.toJSONString();
    }

    private static double rms(short[] pcm, int from, int to) {
        if (to <= from) return 0;
        double s = 0;
        for (int i = from; i < to; i++) s += (double) pcm[i] * pcm[i];
        return Math.sqrt(s / (to - from));
    }

    private int rate;

    /** The samples of a 16-bit PCM wav starting at off (first channel); bytes without a RIFF header are read as 16 kHz mono. */
    private short[] pcm(byte[] b, int off) {
        ByteBuffer bb = ByteBuffer.wrap(b, off, b.length - off).order(ByteOrder.LITTLE_ENDIAN);
        int channels = 1, start = off, len = b.length - off;
        rate = 16000;
        if (len >= 12 && new String(b, off, 4, StandardCharsets.ISO_8859_1).equals("RIFF")) {
            int p = off + 12;
            while (p + 8 <= b.length) {
                String id = new String(b, p, 4, StandardCharsets.ISO_8859_1);
                int size = bb.getInt(p + 4);
                if (id.equals("fmt ")) {
                    channels = Math.max(1, bb.getShort(p + 10));
                    rate = bb.getInt(p + 12);
                } else if (id.equals("data")) {
                    start = p + 8;
                    len = Math.min(size < 0 ? Integer.MAX_VALUE : size, b.length - start);
                    break;
                }
                p += 8 + size + (size & 1);
            }
        }
        short[] s = new short[len / 2 / channels];
        for (int i = 0; i < s.length; i++) s[i] = bb.getShort(start + 2 * i * channels);
        return s;
    }
}
