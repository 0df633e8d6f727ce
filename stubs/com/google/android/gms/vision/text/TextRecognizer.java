// Stand-in for Google Play Services vision: reads text with Debian's Tesseract (deu and eng data).
// detect() writes the bitmap's pixels (Bitmap.getPixels, so it works in every Robolectric graphics
// mode) to a temporary binary PPM, runs "tesseract FILE stdout -l deu+eng hocr" and builds a
// TextBlock per hOCR paragraph (ocr_par) in Tesseract's reading order: its lines, their words,
// and the boxes from each element's "bbox l t r b", in the bitmap's pixels.
package com.google.android.gms.vision.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextRecognizer {
    private static final Pattern BBOX = Pattern.compile("bbox (\\d+) (\\d+) (\\d+) (\\d+)");
    private static Boolean operational;

    public static class Builder {
        /**
         * The context is ignored here, whereas Play Services builds its recognizer for the given
         * context.
         */
        public Builder(Context context) {
        }

        public TextRecognizer build() {
            return new TextRecognizer();
        }
    }

    /**
     * Whether "tesseract --version" runs and exits with 0; asked once per process.
     */
    public boolean isOperational() {
        synchronized (TextRecognizer.class) {
            if (operational == null) {
                try {
                    Process process = new ProcessBuilder("tesseract", "--version")
                            .redirectErrorStream(true)
                            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                            .start();
                    operational = process.waitFor() == 0;
                } catch (IOException | InterruptedException e) {
                    operational = false;
                }
            }
            return operational;
        }
    }

    /**
     * Each detect() runs its own Tesseract process, so there is nothing to free.
     */
    public void release() {
    }

    public SparseArray<TextBlock> detect(Frame frame) {
        SparseArray<TextBlock> blocks = new SparseArray<>();
        File image = null;
        try {
            image = File.createTempFile("frame", ".ppm");
            writePpm(frame.getBitmap(), image);
            Process process = new ProcessBuilder("tesseract", image.getPath(), "stdout", "-l", "deu+eng", "hocr")
                    .redirectError(ProcessBuilder.Redirect.DISCARD)
                    .start();
            Document hocr = Jsoup.parse(process.getInputStream(), "UTF-8", "");
            process.waitFor();
            for (Element paragraph : hocr.select("p.ocr_par")) {
                List<Part> lines = new ArrayList<>();
                // the children of a paragraph are its lines (ocr_line, or ocr_header,
                // ocr_caption, ocr_textfloat for lines set apart)
                for (Element line : paragraph.children()) {
                    List<Part> words = new ArrayList<>();
                    int height = bbox(line).height();
                    for (Element word : line.select("span.ocrx_word")) {
                        if (!word.text().isEmpty()) {
                            Part part = new Part(word.text(), bbox(word), new ArrayList<>());
                            // Tesseract reads texts set side by side (a 2x2 grid of answers) as
                            // one line: a gap wider than twice the line's height parts them into
                            // blocks of their own, as Google's recognizer does.
                            if (!words.isEmpty() && part.getBoundingBox().left - words.get(words.size() - 1).getBoundingBox().right > 2 * height) {
                                addBlock(blocks, lines);
                                lines = new ArrayList<>();
                                lines.add(join(words, " "));
                                addBlock(blocks, lines);
                                lines = new ArrayList<>();
                                words = new ArrayList<>();
                            }
                            words.add(part);
                        }
                    }
                    if (!words.isEmpty()) {
                        lines.add(join(words, " "));
                    }
                }
                addBlock(blocks, lines);
            }
        } catch (IOException | InterruptedException e) {
            throw new RuntimeException("Tesseract failed", e);
        } finally {
            if (image != null) {
                image.delete();
            }
        }
        return blocks;
    }

    /**
     * A line of the words, or with "\n" a block of the lines: the values joined, the box around
     * them all.
     */
    private static Part join(List<Part> parts, String separator) {
        StringJoiner value = new StringJoiner(separator);
        Rect box = new Rect(parts.get(0).getBoundingBox());
        for (Part part : parts) {
            value.add(part.getValue());
            box.union(part.getBoundingBox());
        }
        return new Part(value.toString(), box, parts);
    }

    private static void addBlock(SparseArray<TextBlock> blocks, List<Part> lines) {
        if (!lines.isEmpty()) {
            Part block = join(lines, "\n");
            blocks.append(blocks.size(), new TextBlock(block.getValue(), block.getBoundingBox(), lines));
        }
    }

    /**
     * Binary PPM (P6), the colour of each pixel laid over white by its alpha.
     */
    private static void writePpm(Bitmap bitmap, File file) throws IOException {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] rgb = new byte[pixels.length * 3];
        for (int i = 0; i < pixels.length; i++) {
            int alpha = pixels[i] >>> 24;
            for (int c = 0; c < 3; c++) {
                int channel = (pixels[i] >> (16 - 8 * c)) & 0xff;
                rgb[i * 3 + c] = (byte) ((channel * alpha + 255 * (255 - alpha)) / 255);
            }
        }
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(("P6\n" + width + " " + height + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            out.write(rgb);
        }
    }

    private static Rect bbox(Element element) {
        Matcher matcher = BBOX.matcher(element.attr("title"));
        matcher.find();
        return new Rect(Integer.parseInt(matcher.group(1)), Integer.parseInt(matcher.group(2)),
                Integer.parseInt(matcher.group(3)), Integer.parseInt(matcher.group(4)));
    }

    /**
     * A line (its words as parts) or a word (no parts).
     */
    static class Part implements Text {
        private final String value;
        private final Rect boundingBox;
        private final List<Part> components;

        Part(String value, Rect boundingBox, List<Part> components) {
            this.value = value;
            this.boundingBox = boundingBox;
            this.components = components;
        }

        @Override
        public String getValue() {
            return value;
        }

        @Override
        public Rect getBoundingBox() {
            return boundingBox;
        }

        @Override
        public List<? extends Text> getComponents() {
            return components;
        }
    }
}
