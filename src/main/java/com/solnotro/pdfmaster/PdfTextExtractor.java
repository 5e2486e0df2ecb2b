/*
 * Turns a PDF file's bytes into plain text. extractText rejects input that lacks the PDF header or
 * mentions /Encrypt. It then has PdfParser index every "N G obj" offset and walk from the
 * trailer's /Root through the /Pages tree, building one PageData per page with its decoded content
 * bytes and the ToUnicode maps of its fonts. extractFromContent tokenizes each content stream into
 * an operand stack, and handleOp turns the text-showing and positioning operators into text,
 * decoding string bytes through decodeWithFont. When the page tree yields no pages, every
 * decodable stream in the file is concatenated and run through the same tokenizer with no fonts.
 */
package com.solnotro.pdfmaster;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Minimal PDF text extractor: indexes the file's objects, follows the page tree
 * from the trailer's /Root and decodes the text-showing operators of each page's
 * content streams, using the fonts' ToUnicode CMaps when present and WinAnsi
 * otherwise.
 */
public class PdfTextExtractor {

    /**
     * Returns the text of each non-empty page behind a "----- Page n -----" header, with a blank
     * line between pages. Any Exception thrown along the way makes the result an empty string.
     */
    public static String extractText(File file) {
        try {
            byte[] raw = readAll(file);
            // Only the first two bytes of the header are tested, and at least 5 bytes are
            // required.
            if (raw.length < 5 || raw[0] != '%' || raw[1] != 'P') return "";
            // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets.
            // /Encrypt is looked for only in the first 4000 bytes and in the tail.
            String head = new String(raw, 0, Math.min(raw.length, 4000), "ISO-8859-1");
            if (head.contains("/Encrypt") || tail(raw).contains("/Encrypt")) return "";

            PdfParser parser = new PdfParser(raw);
            // Pages arrive in depth-first Kids order.
            List<PageData> pages = parser.pageContents();

            StringBuilder out = new StringBuilder();
            int n = 0;
            for (PageData pd : pages) {
                n++;
                // n counts every collected page, including pages with empty content, so the
                // headers keep the page's position in the tree even when pages are skipped for
                // having no text.
                String pt = extractFromContent(pd.content, pd.fonts).trim();
                if (pt.isEmpty()) continue;
                if (out.length() > 0) out.append("\n\n");
                out.append("----- Page ").append(n).append(" -----\n").append(pt);
            }
            // n is zero only when pageContents found no pages, for example when there is no /Root,
            // no readable catalog or no /Pages reference.
            if (n == 0) {
                // With an empty font map, fontInfo finds nothing and every string is decoded
                // through the WinAnsi table.
                String all = extractFromContent(joinAllStreams(raw), new HashMap<String, FontInfo>()).trim();
                out.append(all);
            }
            return out.toString().trim();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Maps a one- or two-byte character code to its Unicode text, as read from the font's
     * ToUnicode CMap. The map is empty when the font has no such CMap or it could not be parsed.
     */
    static class FontInfo {
        final Map<Integer, String> toUnicode = new HashMap<Integer, String>();
    }

    /**
     * content holds the page's decoded content stream, or several streams joined with newlines, or
     * an empty array. fonts is keyed by resource name without the leading slash.
     */
    static class PageData {
        byte[] content;
        Map<String, FontInfo> fonts = new HashMap<String, FontInfo>();
    }

    /**
     * Reads until read reports end of stream; try-with-resources closes both streams on success
     * and on failure.
     */
    private static byte[] readAll(File f) throws Exception {
        try (FileInputStream in = new FileInputStream(f);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] b = new byte[8192];
            int r;
            while ((r = in.read(b)) > 0) out.write(b, 0, r);
            return out.toByteArray();
        }
    }

    /** The last 6000 bytes, where the closing trailer with /Root and /Encrypt sits. */
    private static String tail(byte[] raw) throws Exception {
        // Example: for a 10000-byte file this reads offset 4000, length 6000; for a 3000-byte file
        // it reads offset 0, length 3000.
        return new String(raw, Math.max(0, raw.length - 6000), Math.min(6000, raw.length), "ISO-8859-1");
    }

    /**
     * Builds a fresh parser over the same bytes. Any exception keeps whatever streams were already
     * written.
     */
    private static byte[] joinAllStreams(byte[] raw) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // objOff is a HashMap, so the streams come in hash iteration order, which need not be
            // file order; a newline separates them so tokens from adjacent streams don't run
            // together.
            for (byte[] s : new PdfParser(raw).allContentStreams()) {
                out.write(s);
                out.write('\n');
            }
        } catch (Exception ignored) {
        }
        return out.toByteArray();
    }

    /**
     * A single-pass tokenizer. Strings, names, numbers, "<<", "[" and "]" are pushed onto the
     * stack as tokens. Any other run of non-delimiter bytes is taken as an operator and handed to
     * handleOp together with the stack. A new ExtractState per call means the current font is not
     * carried from one page to the next.
     */
    static String extractFromContent(byte[] c, Map<String, FontInfo> fonts) {
        StringBuilder txt = new StringBuilder();
        List<Token> stack = new ArrayList<Token>();
        ExtractState state = new ExtractState();
        int p = 0, len = c.length;

        while (p < len) {
            byte ch = c[p];
            // NUL counts as whitespace here, as it does in PDF.
            if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == '\f' || ch == 0) {
                p++;
                continue;
            }
            // The comment runs up to the '\n', which the next iteration then skips as whitespace.
            if (ch == '%') {
                while (p < len && c[p] != '\n') p++;
                continue;
            }

            // depth counts unescaped parentheses, so balanced pairs inside the string stay part of
            // it and only the outer closing ')' is dropped. If the data ends before depth returns
            // to 0, the bytes read so far still become a token.
            if (ch == '(') {
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                p++;
                int depth = 1;
                while (p < len && depth > 0) {
                    byte x = c[p];
                    // A backslash that is the very last byte fails this test and is written
                    // literally by the else branch.
                    if (x == '\\' && p + 1 < len) {
                        byte y = c[p + 1];
                        switch (y) {
                            case 'n':
                                bs.write('\n');
                                break;
                            case 'r':
                                bs.write('\r');
                                break;
                            case 't':
                                bs.write('\t');
                                break;
                            case 'b':
                                bs.write('\b');
                                break;
                            case 'f':
                                bs.write('\f');
                                break;
                            case '(':
                                bs.write('(');
                                break;
                            case ')':
                                bs.write(')');
                                break;
                            case '\\':
                                bs.write('\\');
                                break;
                            // Backslash followed by a line end is a line continuation and writes
                            // nothing. p first moves onto the '\r', then past a following '\n' if
                            // there is one, then one step further.
                            case '\r':
                                p++;
                                if (p + 1 < len && c[p + 1] == '\n') p++;
                                p++;
                                continue;
                            case '\n':
                                p += 2;
                                continue;
                            default:
                                // An octal escape uses up to three digits. Example: "\101" gives v
                                // = 1*64 + 0*8 + 1 = 65, and p moves 4 bytes, past the backslash
                                // and the three digits. write keeps only the low 8 bits, so "\777"
                                // (511) is stored as 255.
                                if (y >= '0' && y <= '7') {
                                    int v = 0, cnt = 0;
                                    while (cnt < 3 && p + 1 + cnt < len) {
                                        int d = c[p + 1 + cnt];
                                        if (d < '0' || d > '7') break;
                                        v = v * 8 + (d - '0');
                                        cnt++;
                                    }
                                    bs.write(v);
                                    p += 1 + cnt;
                                    continue;
                                }
                                // For any other escaped byte the backslash is dropped and the byte
                                // is kept.
                                bs.write(y);
                                break;
                        }
                        p += 2;
                    } else if (x == '(') {
                        depth++;
                        bs.write(x);
                        p++;
                    } else if (x == ')') {
                        depth--;
                        if (depth > 0) bs.write(x);
                        p++;
                    } else {
                        bs.write(x);
                        p++;
                    }
                }
                stack.add(new Token(Token.STR, bs.toByteArray()));
                continue;
            }

            if (ch == '<') {
                // "<<" is pushed as an OP token; like other operands, it stays on the stack until
                // an operator clears or trims it.
                if (p + 1 < len && c[p + 1] == '<') {
                    p += 2;
                    stack.add(new Token(Token.OP, "<<"));
                    continue;
                }
                // Non-hex bytes, including whitespace, are skipped. Example: "<48 65 6C>" gives
                // 0x48 0x65 0x6C. An odd digit count such as "<4>" ends with hi = 4, which is
                // written as 0x40. With no closing '>', q reaches len and p = len + 1 ends the
                // outer loop.
                ByteArrayOutputStream bs = new ByteArrayOutputStream();
                int q = p + 1;
                int hi = -1;
                while (q < len && c[q] != '>') {
                    int d = Character.digit(c[q++], 16);
                    if (d < 0) continue;
                    if (hi < 0) hi = d;
                    else {
                        bs.write((hi << 4) | d);
                        hi = -1;
                    }
                }
                if (hi >= 0) bs.write(hi << 4);
                p = q + 1;
                stack.add(new Token(Token.STR, bs.toByteArray()));
                continue;
            }

            if (ch == '[') {
                stack.add(new Token(Token.OP, "["));
                p++;
                continue;
            }
            if (ch == ']') {
                stack.add(new Token(Token.OP, "]"));
                p++;
                continue;
            }

            // The stored name excludes the '/', so "/F1 12 Tf" records "F1".
            if (ch == '/') {
                p++;
                int s = p;
                while (p < len && !isDelim(c[p])) p++;
                stack.add(new Token(Token.NAME, new String(c, s, p - s)));
                continue;
            }

            // The run also accepts 'e' and 'E'. If parseDouble fails, as for a lone "-", the token
            // is dropped but p has still moved past it.
            if (isDigit(ch) || ch == '-' || ch == '+' || ch == '.') {
                int s = p;
                while (p < len && (isDigit(c[p]) || c[p] == '.' || c[p] == '-' || c[p] == '+' || c[p] == 'e' || c[p] == 'E'))
                    p++;
                try {
                    stack.add(new Token(Token.NUM, Double.parseDouble(new String(c, s, p - s))));
                } catch (Exception ignored) {
                }
                continue;
            }

            // p == s only when ch is a delimiter that none of the branches above consumed, such as
            // ')' or '>'.
            int s = p;
            while (p < len && !isDelim(c[p])) p++;
            if (p == s) {
                // stray delimiter such as '>' or ')': skip it
                p++;
                continue;
            }
            handleOp(txt, stack, new String(c, s, p - s), state, fonts);
        }
        return txt.toString();
    }

    /**
     * The whitespace and delimiter bytes that end a name, number or operator token.
     */
    private static boolean isDelim(byte b) {
        return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f' || b == 0
                || b == '(' || b == ')' || b == '<' || b == '>' || b == '[' || b == ']'
                || b == '/' || b == '%';
    }

    private static boolean isDigit(byte b) {
        return b >= '0' && b <= '9';
    }

    /**
     * Applies one content-stream operator to the running text. Text-showing operators append
     * decoded strings, positioning operators insert line breaks, and Tf records the current font.
     * Each of these clears the stack, so the next operator sees only its own operands.
     */
    private static void handleOp(StringBuilder txt, List<Token> stack, String op, ExtractState st,
                                 Map<String, FontInfo> fonts) {
        switch (op) {
            // ' and " move to the next line before showing, so the newline goes in ahead of the
            // string. For ", the two spacing numbers come before the string, and lastStr still
            // finds it.
            case "Tj":
            case "'":
            case "\"":
                // Only the newest string is shown. If there is none, nothing is appended, but the
                // stack is still cleared.
                Token s = lastStr(stack);
                if (s != null) {
                    if (op.equals("'") || op.equals("\"")) txt.append('\n');
                    txt.append(decodeWithFont(s.bytes, fontInfo(fonts, st.curFont)));
                }
                stack.clear();
                break;
            // from ends at the last "[" on the stack, so only the most recent array is read; with
            // no "[" the whole stack is used. An adjustment below -120, a large rightward shift in
            // thousandths of text space, becomes one space. Example: [(Hel) -20 (lo) -250 (world)]
            // gives "Hello world".
            case "TJ":
                int from = 0;
                for (int i = 0; i < stack.size(); i++) if ("[".equals(stack.get(i).str)) from = i;
                for (Token t : stack.subList(from, stack.size())) {
                    if (t.type == Token.STR) {
                        txt.append(decodeWithFont(t.bytes, fontInfo(fonts, st.curFont)));
                    } else if (t.type == Token.NUM && t.num < -120) {
                        txt.append(' ');
                    }
                }
                stack.clear();
                break;
            // Tf takes a name and then a size, so scanning back to the last NAME finds the font
            // even though the size comes after it.
            case "Tf":
                for (int i = stack.size() - 1; i >= 0; i--)
                    if (stack.get(i).type == Token.NAME) {
                        st.curFont = stack.get(i).str;
                        break;
                    }
                stack.clear();
                break;
            // lastNum(stack, 0) is the ty of "tx ty Td". Only a nonzero vertical move starts a new
            // line: "0 -14 Td" adds '\n', "72 0 Td" adds nothing. The check on the last char keeps
            // newlines from piling up.
            case "Td":
            case "TD":
                if (lastNum(stack, 0) != 0 && txt.length() > 0 && txt.charAt(txt.length() - 1) != '\n')
                    txt.append('\n');
                stack.clear();
                break;
            // T* and ET each end the current line unless it has already ended, so runs of them
            // produce no blank lines.
            case "T*":
                if (txt.length() > 0 && txt.charAt(txt.length() - 1) != '\n') txt.append('\n');
                stack.clear();
                break;
            case "ET":
                if (txt.length() > 0 && txt.charAt(txt.length() - 1) != '\n') txt.append('\n');
                stack.clear();
                break;
            case "<<":
            case "[":
            case "]":
                break;
            default:
                // Other operators leave their operands in place. The stack is cut back to its
                // newest 40 tokens so long runs of non-text operators don't keep growing it.
                if (stack.size() > 40) stack.subList(0, stack.size() - 40).clear();
                break;
        }
    }

    /**
     * The newest STR token, or null if there is none.
     */
    private static Token lastStr(List<Token> s) {
        for (int i = s.size() - 1; i >= 0; i--)
            if (s.get(i).type == Token.STR) return s.get(i);
        return null;
    }

    /**
     * The n-th number counting down from the top, with n = 0 the newest. It returns 0 when there
     * are too few numbers, which Td treats as no vertical move.
     */
    private static double lastNum(List<Token> s, int n) {
        int cnt = 0;
        for (int i = s.size() - 1; i >= 0; i--)
            if (s.get(i).type == Token.NUM) {
                if (cnt == n) return s.get(i).num;
                cnt++;
            }
        return 0;
    }

    /**
     * curFont is the resource name set by the last Tf. While it is null, fontInfo returns null and
     * strings decode through WinAnsi.
     */
    static class ExtractState {
        String curFont = null;
    }

    /**
     * type decides which field holds the value: bytes for STR, num for NUM, str for NAME and OP.
     * The other fields keep their defaults.
     */
    static class Token {
        static final int STR = 0, NUM = 1, NAME = 2, OP = 3;
        int type;
        byte[] bytes;
        double num;
        String str;

        Token(int t, byte[] b) {
            type = t;
            bytes = b;
        }

        Token(int t, double n) {
            type = t;
            num = n;
        }

        Token(int t, String s) {
            type = t;
            str = s;
        }
    }

    /**
     * The byte-to-char table used whenever no ToUnicode mapping applies.
     */
    private static final char[] WINANSI = new char[256];

    static {
        // The table starts as the identity, and then each (byte, char) pair in m overwrites one
        // entry.
        for (int i = 0; i < 256; i++) WINANSI[i] = (char) i;
        int[] m = {0x80, 0x20AC, 0x82, 0x201A, 0x83, 0x192, 0x84, 0x201E, 0x85, 0x2026, 0x86, 0x2020, 0x87, 0x2021, 0x88, 0x2C6, 0x89, 0x2030, 0x8A, 0x160, 0x8B, 0x2039, 0x8C, 0x152, 0x8E, 0x17D, 0x91, 0x2018, 0x92, 0x2019, 0x93, 0x201C, 0x94, 0x201D, 0x95, 0x2022, 0x96, 0x2013, 0x97, 0x2014, 0x98, 0x2DC, 0x99, 0x2122, 0x9A, 0x161, 0x9B, 0x203A, 0x9C, 0x153, 0x9E, 0x17E, 0x9F, 0x178};
        for (int i = 0; i < m.length; i += 2) WINANSI[m[i]] = (char) m[i + 1];
        WINANSI[0xA0] = (char) 0xA0;
    }

    /**
     * One char per byte, so the output has the same length as the input.
     */
    private static String decode(byte[] b) {
        StringBuilder s = new StringBuilder(b.length);
        for (byte x : b) s.append(WINANSI[x & 0xFF]);
        return s.toString();
    }

    /**
     * Looks up the exact name first, then the name without a leading "/". It returns null when
     * there is no map, no current font or no such resource.
     */
    private static FontInfo fontInfo(Map<String, FontInfo> fonts, String name) {
        if (fonts == null || name == null) return null;
        FontInfo fi = fonts.get(name);
        if (fi == null && name.startsWith("/")) fi = fonts.get(name.substring(1));
        return fi;
    }

    /**
     * Without a ToUnicode map, bytes go through WinAnsi. A leading FE FF pair is skipped. Example
     * with the map {0x0041: "A"}: bytes 00 41 form the two-byte code 0x0041, giving "A". If 0x0041
     * were unmapped but 0x41 were mapped, the single-byte pass would give WINANSI[0] followed by
     * "A".
     */
    private static String decodeWithFont(byte[] b, FontInfo fi) {
        if (fi == null || fi.toUnicode.isEmpty()) return decode(b);
        int off = 0;
        if (b.length >= 2 && (b[0] & 0xFF) == 0xFE && (b[1] & 0xFF) == 0xFF) off = 2;
        // An odd length, or fewer than two bytes after the offset, goes straight to the
        // single-byte pass.
        boolean twoByte = ((b.length - off) >= 2) && ((b.length - off) % 2 == 0);
        if (twoByte) {
            // use two-byte codes only if every pair is mapped
            StringBuilder s = new StringBuilder();
            boolean complete = true;
            for (int i = off; i < b.length; i += 2) {
                String mapped = fi.toUnicode.get((b[i] & 0xFF) << 8 | (b[i + 1] & 0xFF));
                if (mapped == null) {
                    complete = false;
                    break;
                }
                s.append(mapped);
            }
            if (complete) return s.toString();
        }
        // Each byte is looked up on its own, and unmapped bytes fall back to WinAnsi.
        StringBuilder s = new StringBuilder();
        boolean any = false;
        for (int i = off; i < b.length; i++) {
            String mapped = fi.toUnicode.get(b[i] & 0xFF);
            if (mapped != null) {
                any = true;
                s.append(mapped);
            } else {
                s.append(WINANSI[b[i] & 0xFF]);
            }
        }
        // When no byte mapped at all, the whole array is decoded through WinAnsi, including any FE
        // FF prefix.
        return any ? s.toString() : decode(b);
    }

    /**
     * Holds the file bytes and the object index. The index is built in the constructor, so every
     * later lookup is a map access. visitedPageNodes guards the page-tree recursion.
     */
    static class PdfParser {
        final byte[] raw;
        /**
         * Maps each object number to the offset of its first digit. The scan runs front to back
         * and put replaces, so when an object number occurs more than once, the last occurrence in
         * the file wins.
         */
        final Map<Integer, Integer> objOff = new HashMap<Integer, Integer>();
        private final Set<Integer> visitedPageNodes = new HashSet<Integer>();

        PdfParser(byte[] raw) {
            this.raw = raw;
            indexObjects();
        }

        /**
         * Looks for "<digits> ws <digits> ws obj" followed by whitespace, '<' or the end of the
         * data. Example: "12 0 obj<<" records 12 at the offset of the '1'. On a match the scan
         * resumes after "obj"; otherwise it moves on by one byte.
         */
        private void indexObjects() {
            int p = 0, len = raw.length;
            while (p < len - 6) {
                if (isDigit(raw[p])) {
                    int s = p;
                    while (p < len && isDigit(raw[p])) p++;
                    int num = atoi(s, p);
                    int gen = skipWs(p);
                    int q = gen;
                    while (q < len && isDigit(raw[q])) q++;
                    if (q == gen) {
                        p++;
                        continue;
                    }
                    q = skipWs(q);
                    if (q + 3 <= len && raw[q] == 'o' && raw[q + 1] == 'b'
                            && raw[q + 2] == 'j' && (q + 3 == len || isWs(raw[q + 3]) || raw[q + 3] == '<')) {
                        objOff.put(num, s);
                        p = q + 3;
                    } else {
                        p++;
                    }
                } else {
                    p++;
                }
            }
        }

        /**
         * The decimal value of raw[a..b), which callers have already checked is all digits.
         */
        private int atoi(int a, int b) {
            int r = 0;
            for (int i = a; i < b; i++) r = r * 10 + (raw[i] - '0');
            return r;
        }

        private boolean isWs(byte b) {
            return b == ' ' || b == '\t' || b == '\r' || b == '\n' || b == '\f' || b == 0;
        }

        private int skipWs(int p) {
            while (p < raw.length && isWs(raw[p])) p++;
            return p;
        }

        /**
         * Returns the bytes from the object's opening "<<" through its matching ">>", counting
         * nested pairs. It returns null for an unindexed number or when the body doesn't start
         * with "<<". If the pairs never balance, the copy runs to the end of the file.
         */
        private byte[] objDict(int num) {
            Integer off = objOff.get(num);
            if (off == null) return null;
            int p = skipWs(off);
            while (p < raw.length && isDigit(raw[p])) p++;
            p = skipWs(p);
            while (p < raw.length && isDigit(raw[p])) p++;
            p = skipWs(p);
            // The + 3 steps over the "obj" keyword, which indexObjects verified at this position.
            p = skipWs(p + 3);
            if (p + 1 >= raw.length || raw[p] != '<' || raw[p + 1] != '<') return null;
            int s = p, depth = 0;
            while (p < raw.length) {
                if (raw[p] == '<' && p + 1 < raw.length && raw[p + 1] == '<') {
                    depth++;
                    p += 2;
                } else if (raw[p] == '>' && p + 1 < raw.length && raw[p + 1] == '>') {
                    depth--;
                    p += 2;
                    if (depth == 0) break;
                } else {
                    p++;
                }
            }
            byte[] d = new byte[p - s];
            System.arraycopy(raw, s, d, 0, d.length);
            return d;
        }

        /**
         * Returns the first integer after "/key" and whitespace, which is the object number of an
         * "N G R" reference. Example: "/Pages 3 0 R" gives 3. It returns -1 when the value doesn't
         * start with a digit, as for an inline dict or an array, and callers use that to pick
         * inline or array handling.
         */
        private int findRef(byte[] dict, String key) {
            String s;
            try {
                s = new String(dict, "ISO-8859-1");
            } catch (Exception e) {
                return -1;
            }
            int i = s.indexOf("/" + key);
            if (i < 0) return -1;
            i += key.length() + 1;
            while (i < s.length() && (s.charAt(i) == ' ' || s.charAt(i) == '\t' || s.charAt(i) == '\n' || s.charAt(i) == '\r')) i++;
            int st = i;
            while (i < s.length() && Character.isDigit(s.charAt(i))) i++;
            if (i == st) return -1;
            try {
                return Integer.parseInt(s.substring(st, i));
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Takes the text from the first '[' after the key to the next ']', turns every char other
         * than a digit or space into a space, and keeps every other number. Example: "[4 0 R 7 0
         * R]" gives 4 0 7 0, and so [4, 7].
         */
        private List<Integer> findRefArray(byte[] dict, String key) {
            List<Integer> refs = new ArrayList<Integer>();
            String s;
            try {
                s = new String(dict, "ISO-8859-1");
            } catch (Exception e) {
                return refs;
            }
            int i = s.indexOf("/" + key);
            if (i < 0) return refs;
            int b = s.indexOf('[', i), e = s.indexOf(']', b);
            if (b < 0 || e < 0) return refs;
            String[] parts = s.substring(b + 1, e).replaceAll("[^0-9 ]", " ").trim().split("\\s+");
            List<Integer> flat = new ArrayList<Integer>();
            for (String w : parts)
                if (!w.isEmpty()) try {
                    flat.add(Integer.parseInt(w));
                } catch (Exception ignored) {
                }
            for (int j = 0; j + 1 < flat.size(); j += 2) refs.add(flat.get(j));
            return refs;
        }

        /**
         * The last "/Root" in the tail is used, so when trailers are appended, the newest one
         * wins. It returns -1 when there is no /Root or no digits follow it, because parseInt("")
         * throws.
         */
        private int rootRef() {
            String tail = "";
            try {
                tail = tail(raw);
            } catch (Exception ignored) {
            }
            int i = tail.lastIndexOf("/Root");
            if (i < 0) return -1;
            i += 5;
            while (i < tail.length() && !Character.isDigit(tail.charAt(i))) i++;
            int st = i;
            while (i < tail.length() && Character.isDigit(tail.charAt(i))) i++;
            try {
                return Integer.parseInt(tail.substring(st, i));
            } catch (Exception e) {
                return -1;
            }
        }

        /**
         * Goes from the catalog to its /Pages node and then recurses. The visited set is cleared
         * first, so repeated calls are independent. The list is empty if any step fails.
         */
        List<PageData> pageContents() {
            List<PageData> out = new ArrayList<PageData>();
            int rootNum = rootRef();
            if (rootNum < 0) return out;
            byte[] rootDict = objDict(rootNum);
            if (rootDict == null) return out;
            int pagesNum = findRef(rootDict, "Pages");
            if (pagesNum < 0) return out;
            visitedPageNodes.clear();
            collectPages(pagesNum, out);
            return out;
        }

        private void collectPages(int objNum, List<PageData> out) {
            // add returns false for a node already seen, so cyclic or shared Kids neither loop
            // forever nor add pages twice.
            if (!visitedPageNodes.add(objNum)) return;
            byte[] dict = objDict(objNum);
            if (dict == null) return;
            String ds;
            try {
                ds = new String(dict, "ISO-8859-1");
            } catch (Exception e) {
                return;
            }

            // (?s) lets .* cross line breaks. (\W|$) stops "/Page" from matching the start of
            // "/Pages", and a node counts as a page only when it matches /Page and not /Pages.
            boolean isPages = ds.matches("(?s).*/Type\\s*/Pages(\\W|$).*");
            boolean isPage = ds.matches("(?s).*/Type\\s*/Page(\\W|$).*");

            if (isPage && !isPages) {
                PageData pd = new PageData();
                pd.fonts = pageFonts(dict);

                // A single reference gives one stream. Otherwise each referenced stream in a
                // /Contents array is decoded and joined with a newline, so tokens at the seams
                // stay apart.
                int contents = findRef(dict, "Contents");
                if (contents >= 0) {
                    byte[] data = objectStream(contents);
                    if (data != null) {
                        pd.content = data;
                        out.add(pd);
                    }
                } else {
                    ByteArrayOutputStream bs = new ByteArrayOutputStream();
                    for (int ref : findRefArray(dict, "Contents")) {
                        byte[] d = objectStream(ref);
                        if (d != null) {
                            try {
                                bs.write(d);
                                bs.write('\n');
                            } catch (Exception ignored) {
                            }
                        }
                    }
                    if (bs.size() > 0) {
                        pd.content = bs.toByteArray();
                        out.add(pd);
                    }
                }
                // A page with no decodable content still gets an empty entry, so extractText's
                // page count includes it.
                if (pd.content == null) {
                    pd.content = new byte[0];
                    out.add(pd);
                }
            } else {
                // Every node that is not a leaf page descends into its Kids; when there is no Kids
                // array, nothing is added.
                for (int kid : findRefArray(dict, "Kids")) collectPages(kid, out);
            }
        }

        /**
         * Reads only the page's own /Resources. Resources and Font may each be a reference or an
         * inline dict. Every "/Name N G R" entry in the font dict is loaded, and its ToUnicode
         * stream is parsed when present. A font without one gets an empty FontInfo. An exception
         * returns the fonts collected so far.
         */
        private Map<String, FontInfo> pageFonts(byte[] pageDict) {
            Map<String, FontInfo> fonts = new HashMap<String, FontInfo>();
            try {
                int rNum = findRef(pageDict, "Resources");
                byte[] resources = rNum >= 0 ? objDict(rNum) : inlineDict(pageDict, "Resources");
                if (resources == null) return fonts;
                int fNum = findRef(resources, "Font");
                byte[] fontMap = fNum >= 0 ? objDict(fNum) : inlineDict(resources, "Font");
                if (fontMap == null) return fonts;
                String fs = new String(fontMap, "ISO-8859-1");
                // Group 1 is the resource name without the slash and group 2 is the object number.
                // Example: "/F1 5 0 R" gives "F1" and 5.
                Matcher m = Pattern.compile("/([^\\s()<>\\[\\]/%]+)\\s+(\\d+)\\s+\\d+\\s+R").matcher(fs);
                while (m.find()) {
                    String resName = m.group(1);
                    int fontNum = Integer.parseInt(m.group(2));
                    byte[] fd = objDict(fontNum);
                    if (fd == null) continue;
                    int tuNum = findRef(fd, "ToUnicode");
                    FontInfo fi = new FontInfo();
                    if (tuNum >= 0) {
                        byte[] cmap = objectStream(tuNum);
                        if (cmap != null) parseCMap(cmap, fi.toUnicode);
                    }
                    fonts.put(resName, fi);
                }
            } catch (Exception ignored) {
            }
            return fonts;
        }

        /**
         * Returns the text from the first "<<" after "/key" to its matching ">>", so findRef and
         * the font regex can scan it like an object dict. It returns null when the key or "<<" is
         * missing.
         */
        private byte[] inlineDict(byte[] outer, String key) {
            try {
                String s = new String(outer, "ISO-8859-1");
                int i = s.indexOf("/" + key);
                if (i < 0) return null;
                int b = s.indexOf("<<", i);
                if (b < 0) return null;
                int p = b, depth = 0;
                while (p < s.length() - 1) {
                    if (s.charAt(p) == '<' && s.charAt(p + 1) == '<') {
                        depth++;
                        p += 2;
                    } else if (s.charAt(p) == '>' && s.charAt(p + 1) == '>') {
                        depth--;
                        p += 2;
                        if (depth == 0) break;
                    } else {
                        p++;
                    }
                }
                return s.substring(b, p).getBytes("ISO-8859-1");
            } catch (Exception e) {
                return null;
            }
        }

        /**
         * bfchar is read before bfrange, and put replaces, so when both sections map the same
         * code, the bfrange entry wins.
         */
        private void parseCMap(byte[] cmap, Map<Integer, String> out) {
            try {
                String s = new String(cmap, "ISO-8859-1");
                parseCMapSection(s, "beginbfchar", "endbfchar", out, false);
                parseCMapSection(s, "beginbfrange", "endbfrange", out, true);
            } catch (Exception ignored) {
            }
        }

        /**
         * Parses one section between kw and endKw, then recurses on the text after endKw to pick
         * up further sections. It stops when no section start or end remains.
         */
        private void parseCMapSection(String s, String kw, String endKw, Map<Integer, String> out,
                                      boolean isRange) {
            int b = s.indexOf(kw), e = s.indexOf(endKw, b);
            if (b < 0 || e < 0) return;
            String body = s.substring(b + kw.length(), e);
            List<String> tok = new ArrayList<String>();
            int i = 0;
            while (i < body.length()) {
                char ch = body.charAt(i);
                if (ch == '<') {
                    int j = body.indexOf('>', i);
                    if (j < 0) break;
                    // A hex token is stored without its brackets or whitespace. An array is
                    // flattened to "[" plus its hex items, each ending in ";". Example:
                    // [<0041><0042>] becomes "[0041;0042;".
                    tok.add(body.substring(i + 1, j).replaceAll("\\s+", ""));
                    i = j + 1;
                } else if (ch == '[') {
                    i++;
                    int depth = 1, st = i;
                    while (i < body.length() && depth > 0) {
                        if (body.charAt(i) == '[') depth++;
                        else if (body.charAt(i) == ']') depth--;
                        i++;
                    }
                    String arr = body.substring(st, i - 1);
                    Matcher m = Pattern.compile("<([0-9A-Fa-f]+)>").matcher(arr);
                    StringBuilder joined = new StringBuilder("[");
                    while (m.find()) joined.append(m.group(1)).append(";");
                    tok.add(joined.toString());
                } else i++;
            }
            try {
                if (!isRange) {
                    // bfchar entries are source/destination pairs. Example: "<01> <0041>" maps
                    // code 1 to "A".
                    for (int j = 0; j + 1 < tok.size(); j += 2)
                        if (!tok.get(j).startsWith("["))
                            out.put(Integer.parseInt(tok.get(j), 16), hexToUnicode(tok.get(j + 1)));
                } else {
                    // bfrange entries are lo/hi/destination triples. Example: "<20> <22> <0041>"
                    // maps 0x20, 0x21 and 0x22 to "A", "B" and "C" by raising the last char of the
                    // destination for each code. With an array destination, code lo + k takes item
                    // k, stopping at hi or at the end of the array.
                    for (int j = 0; j + 2 < tok.size(); j += 3) {
                        if (tok.get(j).startsWith("[")) continue;
                        int lo = Integer.parseInt(tok.get(j), 16), hi = Integer.parseInt(tok.get(j + 1), 16);
                        String dst = tok.get(j + 2);
                        if (dst.startsWith("[")) {
                            String[] arr = dst.substring(1).split(";");
                            for (int k = 0; k < arr.length && lo + k <= hi; k++)
                                if (!arr[k].isEmpty()) out.put(lo + k, hexToUnicode(arr[k]));
                        } else {
                            String base = hexToUnicode(dst);
                            for (int k = lo; k <= hi; k++)
                                out.put(k, base.substring(0, base.length() - 1) + (char) (base.charAt(base.length() - 1) + (k - lo)));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
            parseCMapSection(s.substring(e + endKw.length()), kw, endKw, out, isRange);
        }

        private String hexToUnicode(String hex) {
            StringBuilder s = new StringBuilder();
            // Each group of four hex digits becomes one char, so a UTF-16 surrogate pair in the
            // hex is rebuilt from two groups. Because of the i + 2 test, a string of two or fewer
            // digits gives "", and "00410042" gives "AB".
            for (int i = 0; i + 2 < hex.length(); i += 4) {
                try {
                    s.append(Character.toChars(Integer.parseInt(hex.substring(i, Math.min(i + 4, hex.length())), 16)));
                } catch (Exception e) {
                    break;
                }
            }
            return s.toString();
        }

        /**
         * Finds the "<<...>>" header after "N G obj" and takes the bytes after the "stream"
         * keyword, past an optional CR and LF, up to "endstream". Any line end before "endstream"
         * stays in the data. It returns null for an unknown object, an unclosed header, a header
         * mentioning /Image, or a missing keyword.
         */
        private byte[] objectStream(int num) {
            Integer off = objOff.get(num);
            if (off == null) return null;
            int p = skipWs(off);
            while (p < raw.length && isDigit(raw[p])) p++;
            p = skipWs(p);
            while (p < raw.length && isDigit(raw[p])) p++;
            p = skipWs(p) + 3;
            int hdrStart = p;
            int depth = 0;
            int hp = p;
            while (true) {
                if (hp >= raw.length - 8) {
                    // no closing ">>" found
                    hp = -1;
                    break;
                }
                if (raw[hp] == '<' && hp + 1 < raw.length && raw[hp + 1] == '<') {
                    depth++;
                    hp += 2;
                } else if (raw[hp] == '>' && hp + 1 < raw.length && raw[hp + 1] == '>') {
                    depth--;
                    hp += 2;
                    if (depth == 0) break;
                } else hp++;
            }
            if (hp < 0) return null;
            String hdr = "";
            try {
                hdr = new String(raw, hdrStart, hp - hdrStart, "ISO-8859-1");
            } catch (Exception ignored) {
            }
            if (hdr.contains("/Image")) return null;

            // The search for "stream" begins at the end of the header.
            int s = indexOf(raw, "stream".getBytes(), hp);
            if (s < 0) return null;
            s += 6;
            if (s < raw.length && raw[s] == '\r') s++;
            if (s < raw.length && raw[s] == '\n') s++;
            int e = indexOf(raw, "endstream".getBytes(), s);
            if (e < 0) return null;

            byte[] data = new byte[e - s];
            System.arraycopy(raw, s, data, 0, data.length);
            return decodeStream(hdr, data);
        }

        /**
         * Collects every indexed object whose stream body decodes to at least one byte; image
         * streams are excluded, but the result is not limited to page contents.
         */
        List<byte[]> allContentStreams() {
            List<byte[]> l = new ArrayList<byte[]>();
            for (int objNum : objOff.keySet()) {
                byte[] d = objectStream(objNum);
                if (d != null && d.length > 0) l.add(d);
            }
            return l;
        }

        /**
         * Filters are detected by substring in the header. ASCII85 is always undone before Flate,
         * whatever their order in /Filter. Any exception returns the data unchanged.
         */
        private byte[] decodeStream(String dict, byte[] data) {
            try {
                boolean flate = dict.contains("/FlateDecode") || dict.contains("/Fl");
                boolean a85 = dict.contains("/ASCII85Decode") || dict.contains("/A85");
                byte[] cur = data;
                if (a85) cur = ascii85Decode(cur);
                if (flate) cur = inflate(cur);
                return cur;
            } catch (Exception e) {
                return data;
            }
        }

        /**
         * Stops when the stream is finished or when inflate produces nothing, which happens on
         * truncated input or a missing dictionary, and returns whatever was produced. end() frees
         * the Inflater's native memory even when inflate throws.
         */
        private byte[] inflate(byte[] in) throws Exception {
            Inflater inf = new Inflater();
            inf.setInput(in);
            ByteArrayOutputStream out = new ByteArrayOutputStream(in.length * 2);
            byte[] buf = new byte[8192];
            try {
                while (!inf.finished()) {
                    int n = inf.inflate(buf);
                    if (n == 0) break;
                    out.write(buf, 0, n);
                }
            } finally {
                inf.end();
            }
            return out.toByteArray();
        }

        /**
         * Each group of five base-85 digits becomes four bytes, most significant first, and 'z'
         * stands for four zero bytes. Bytes outside '!'..'u' are skipped. Example: "!!!!!" gives v
         * = 0 and four zero bytes.
         */
        private byte[] ascii85Decode(byte[] in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            long v = 0;
            int count = 0;
            for (byte b : in) {
                int c = b & 0xFF;
                // "~>" marks the end of the data
                if (c == '~') break;
                if (c == 'z') {
                    out.write(0);
                    out.write(0);
                    out.write(0);
                    out.write(0);
                    continue;
                }
                if (c < 33 || c > 117) continue;
                v = v * 85 + (c - 33);
                if (++count == 5) {
                    // write keeps the low 8 bits, so each shift yields one byte. Five digits are
                    // at most 85^5 - 1, which fits easily in a long.
                    out.write((int) (v >> 24));
                    out.write((int) (v >> 16));
                    out.write((int) (v >> 8));
                    out.write((int) v);
                    v = 0;
                    count = 0;
                }
            }
            if (count > 0) {
                // A partial group is padded with the highest digit (84), and count - 1 bytes are
                // emitted. Example: two leftover chars are padded with three 84s and yield one
                // byte.
                for (int i = count; i < 5; i++) v = v * 85 + 84;
                for (int i = 0; i < count - 1; i++) out.write((int) (v >> (24 - i * 8)));
            }
            return out.toByteArray();
        }

        /**
         * A plain forward scan that returns the first match at or after from, or -1 when there is
         * none.
         */
        private int indexOf(byte[] hay, byte[] needle, int from) {
            outer:
            for (int i = from; i <= hay.length - needle.length; i++) {
                for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
                return i;
            }
            return -1;
        }
    }
}
