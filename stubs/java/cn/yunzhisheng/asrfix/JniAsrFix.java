/*
 * Stand-in for the offline grammar / wake-up recognizer (no native library, no acoustic model).
 * Grammars are JSGF text, parsed plainly: "grammar NAME;" names it, each "[public] <rule> = body;"
 * expands to phrases (a | b alternatives, (group), [optional], <rule> references, words joined
 * without spaces; quotes, "<s>"/"</s>", {tags} and /weights/ are dropped). A grammar's phrases are
 * those of its public rules (all rules when none is public). Vocab text "<slot>\nvalue\n...\n</slot>"
 * defines rule <slot> for every grammar. A "compiled" grammar file is the JSGF text itself.
 * Audio follows the online stand-in's rule: zero bytes are silence; the other bytes, concatenated,
 * are the UTF-8 text said (16 kHz 16-bit mono). An utterance ends after 300 ms of silence; its text
 * (spaces removed) is matched against the started grammar: the longest phrase it contains wins, with
 * score = 100 * phrase length / text length. A match makes UalOFARecognize return 2 (else 0, or -1
 * when not started); options 101/102 are the utterance's start/end in ms since UalOFAStart.
 * UalOFAStart("wakeup") uses grammar "wakeup" and gives "<s>phrase</s>\nscore"; "" uses every other
 * grammar, any other name that grammar, and both give the phrase.
 */
package cn.yunzhisheng.asrfix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JniAsrFix {
    private static final int GAP_BYTES = 300 * 32;
    private static final int MAX_PHRASES = 5000;
    private final Map<String, Map<String, String>> grammars = new LinkedHashMap<>();
    private final Map<String, List<String>> publicRules = new HashMap<>();
    private final Map<String, String> slots = new HashMap<>();
    private final Map<Integer, Integer> options = new HashMap<>();
    private final ByteArrayOutputStream utterance = new ByteArrayOutputStream();
    private List<String> phrases = Collections.emptyList();
    private boolean initialized, started, wakeUp;
    private long compiler, fed, uttStart, uttEnd, silence;
    private String result = "";

    public synchronized int UalOFASetOptionInt(int id, int value) {
        options.put(id, value);
        return 0;
    }

    public synchronized int UalOFAGetOptionInt(int id) {
        Integer v = options.get(id);
        return v == null ? 0 : v;
    }

    public synchronized int UalOFAInitialize(String amDir, String grammarPath) {
        if (amDir == null || !new File(amDir).isDirectory() || grammarPath == null || !new File(grammarPath).isFile()) return -1;
        UalOFAReLoadGrammar(grammarPath);
        initialized = true;
        return 0;
    }

    /**
     * A fixed version string in this stub. The native library reports the version of its own
     * build.
     */
    public String UalOFAGetVersion() {
        return "offline-standin-1.0";
    }

    public int UalOFAGetEncryptionScheme() {
        return 0;
    }

    public synchronized long UalOFAInitializeUserDataCompiler(String dir) {
        if (!initialized || dir == null || !new File(dir).isDirectory()) return 0;
        compiler = System.identityHashCode(this) | 1L;
        return compiler;
    }

    /**
     * Only the handle is checked; the option id and value are ignored and change nothing here,
     * whereas the native compiler applies the option.
     */
    public synchronized int UalOFAGrammarCompilerSetOptionInt(long handle, int id, int value) {
        return handle != 0 && handle == compiler ? 0 : -1;
    }

    public synchronized int UalOFACompileUserData(long handle, String jsgf, String unused, String outPath) {
        if (handle == 0 || handle != compiler || jsgf == null || parse(jsgf, null) == null) return -1;
        try {
            Files.write(new File(outPath).toPath(), jsgf.getBytes(StandardCharsets.UTF_8));
            return 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized int UalOFAReLoadGrammar(String path) {
        try {
            String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
            return parse(text, grammars) == null ? -1 : 0;
        } catch (Exception e) {
            return -1;
        }
    }

    public synchronized int UalOFALoadCompiledJsgf(long handle, String path) {
        return handle != 0 && handle == compiler ? UalOFAReLoadGrammar(path) : -1;
    }

    public synchronized int UalOFACompileDynamicUserData(long handle, String vocab, String nameType) {
        if (handle == 0 || handle != compiler || vocab == null) return -1;
        Matcher m = Pattern.compile("<([^<>/]+)>([\\s\\S]*?)</\\1>").matcher(vocab);
        while (m.find()) {
            StringBuilder body = new StringBuilder();
            for (String v : m.group(2).split("\n")) {
                if (!v.trim().isEmpty()) body.append(body.length() > 0 ? " | " : "").append('(').append(v.trim()).append(')');
            }
            slots.put(m.group(1).trim(), body.toString());
        }
        return 0;
    }

    public synchronized int UalOFAStart(String tag, int modelId) {
        if (!initialized) return -1;
        wakeUp = "wakeup".equals(tag);
        List<String> all = new ArrayList<>();
        for (Map.Entry<String, Map<String, String>> g : grammars.entrySet()) {
            boolean use = tag == null || tag.isEmpty() ? !"wakeup".equals(g.getKey()) : g.getKey().equals(tag);
            if (!use) continue;
            List<String> pub = publicRules.get(g.getKey());
            for (String r : pub.isEmpty() ? g.getValue().keySet() : pub) all.addAll(expand("<" + r + ">", g.getValue(), 0));
        }
        all.removeIf(String::isEmpty);
        phrases = all;
        utterance.reset();
        fed = silence = 0;
        result = "";
        started = true;
        return 0;
    }

    public synchronized int UalOFARecognize(byte[] pcm, int len) {
        if (!started) return -1;
        boolean ready = false;
        for (int i = 0; i < len && i < pcm.length; i++, fed++) {
            if (pcm[i] != 0) {
                if (utterance.size() == 0) uttStart = fed;
                utterance.write(pcm[i]);
                uttEnd = fed + 1;
                silence = 0;
            } else if (++silence >= GAP_BYTES && utterance.size() > 0) {
                ready |= match();
            }
        }
        return ready ? 2 : 0;
    }

    public synchronized String UalOFAGetResult() {
        return result;
    }

    public synchronized int UalOFAStop() {
        started = false;
        utterance.reset();
        return 0;
    }

    public synchronized void UalOFAReleaseUserDataCompiler(long handle) {
        if (handle == compiler) compiler = 0;
    }

    public synchronized void UalOFARelease() {
        UalOFAStop();
        grammars.clear();
        publicRules.clear();
        slots.clear();
        compiler = 0;
        initialized = false;
    }

    /** Ends the utterance; true when its text holds a phrase of the started grammar. */
    private boolean match() {
        String text = new String(utterance.toByteArray(), StandardCharsets.UTF_8).replaceAll("\\s+", "");
        utterance.reset();
        String best = null;
        for (String p : phrases) {
            if (text.contains(p) && (best == null || p.length() > best.length())) best = p;
        }
        if (best == null) return false;
        float score = 100f * best.length() / text.length();
        result = wakeUp ? "<s>" + best + "</s>\n" + score : best;
        options.put(101, (int) (uttStart / 32));
        options.put(102, (int) (uttEnd / 32));
        return true;
    }

    /** Parses JSGF text into rules; adds them to {@code into} under the grammar name. Null when it holds no rule. */
    private Map<String, String> parse(String jsgf, Map<String, Map<String, String>> into) {
        String text = jsgf.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("(?m)//.*$", "");
        String name = "default";
        Map<String, String> rules = new LinkedHashMap<>();
        List<String> pub = new ArrayList<>();
        for (String st : text.split(";")) {
            st = st.trim();
            Matcher g = Pattern.compile("^grammar\\s+(\\S+)$").matcher(st);
            Matcher r = Pattern.compile("^(public\\s+)?<([^<>]+)>\\s*=([\\s\\S]*)$").matcher(st);
            if (g.find()) name = g.group(1);
            else if (r.find()) {
                rules.put(r.group(2).trim(), r.group(3));
                if (r.group(1) != null) pub.add(r.group(2).trim());
            }
        }
        if (rules.isEmpty()) return null;
        if (into != null) {
            into.put(name, rules);
            publicRules.put(name, pub);
        }
        return rules;
    }

    /** Expands a rule body into its phrases. */
    private List<String> expand(String body, Map<String, String> rules, int depth) {
        String clean = body.replace("\"<s>\"", " ").replace("\"</s>\"", " ").replace("<s>", " ").replace("</s>", " ")
                .replaceAll("\\{[^}]*\\}|/[^/]*/|[\"*+]", " ");
        return new Parser(clean, rules, depth).alternatives();
    }

    private final class Parser {
        final String s;
        final Map<String, String> rules;
        final int depth;
        int pos;

        Parser(String s, Map<String, String> rules, int depth) {
            this.s = s;
            this.rules = rules;
            this.depth = depth;
        }

        List<String> alternatives() {
            List<String> out = new ArrayList<>(sequence());
            while (pos < s.length() && s.charAt(pos) == '|') {
                pos++;
                out.addAll(sequence());
            }
            return out;
        }

        List<String> sequence() {
            List<String> out = new ArrayList<>(Collections.singletonList(""));
            while (pos < s.length()) {
                char c = s.charAt(pos);
                List<String> item;
                if (c == '|' || c == ')' || c == ']') break;
                if (Character.isWhitespace(c)) {
                    pos++;
                    continue;
                } else if (c == '(' || c == '[') {
                    pos++;
                    item = alternatives();
                    if (pos < s.length()) pos++;
                    if (c == '[') item.add("");
                } else if (c == '<') {
                    int end = s.indexOf('>', pos);
                    String ref = s.substring(pos + 1, end < 0 ? s.length() : end).trim();
                    pos = end < 0 ? s.length() : end + 1;
                    String def = rules.containsKey(ref) ? rules.get(ref) : slots.get(ref);
                    item = def == null || depth > 20 ? new ArrayList<>() : expand(def, rules, depth + 1);
                } else {
                    int start = pos;
                    while (pos < s.length() && "|()[]<>".indexOf(s.charAt(pos)) < 0 && !Character.isWhitespace(s.charAt(pos))) pos++;
                    if (start == pos) {
                        pos++;
                        continue;
                    }
                    item = Collections.singletonList(s.substring(start, pos));
                }
                List<String> next = new ArrayList<>();
                for (String a : out) {
                    for (String b : item) {
                        if (next.size() < MAX_PHRASES) next.add(a + b);
                    }
                }
                out = next;
            }
            return out;
        }
    }
}
