// Stand-in for Google Play Services vision: a block is one paragraph that Tesseract found, its
// value the lines joined by line breaks. getLanguage() identifies the block's language from its
// text with the optimaize language detector limited to German and English.
package com.google.android.gms.vision.text;

import android.graphics.Rect;

import com.google.common.base.Optional;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.i18n.LdLocale;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;
import com.optimaize.langdetect.text.TextObjectFactory;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class TextBlock extends TextRecognizer.Part {
    private static LanguageDetector detector;
    private static TextObjectFactory textObjectFactory;

    private String language;

    TextBlock(String value, Rect boundingBox, List<TextRecognizer.Part> lines) {
        super(value, boundingBox, lines);
    }

    /**
     * "de" or "en": the detector's answer when it is sure, else its likelier language (short text
     * such as a single name), else "de" (text without letters, e.g. "1939?").
     */
    public String getLanguage() {
        if (language == null) {
            language = identify(getValue());
        }
        return language;
    }

    private static synchronized String identify(String text) {
        if (detector == null) {
            try {
                detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                        .withProfiles(new LanguageProfileReader().readBuiltIn(Arrays.asList(LdLocale.fromString("de"), LdLocale.fromString("en"))))
                        .build();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            textObjectFactory = CommonTextObjectFactories.forDetectingShortCleanText();
        }
        Optional<LdLocale> sure = detector.detect(textObjectFactory.forText(text));
        if (sure.isPresent()) {
            return sure.get().getLanguage();
        }
        List<DetectedLanguage> probabilities = detector.getProbabilities(textObjectFactory.forText(text));
        return probabilities.isEmpty() ? "de" : probabilities.get(0).getLocale().getLanguage();
    }
}
