package com.welvaren.third.rustore.core.storePraise;

import android.graphics.drawable.Drawable;

import com.welvaren.utils.Ut;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 评价弹窗的图片与文字：图片随代码以 class-path 资源发布
 */
public class StoreAssets {

    /** text -> (language -> the text in that language) */
    private static final Map<String, Map<String, String>> TEXTS = new HashMap<>();

    static {
        Map<String, String> submit = new HashMap<>();
        submit.put("en", "Submit");
        submit.put("ru", "\u041e\u0442\u043f\u0440\u0430\u0432\u0438\u0442\u044c");
        TEXTS.put("\u63d0\u4ea4", submit);
    }

    /**
     * The image shipped beside this class under name, or null when there is none.
     */
    public static Drawable getDrawable(String name) {
        try (InputStream in = StoreAssets.class.getResourceAsStream(name)) {
            return in == null ? null : Drawable.createFromStream(in, name);
        } catch (Exception e) {
            Ut.logBaseException("StoreAssets", e);
            return null;
        }
    }

    /**
     * The text in the device's language, or the text itself when there is no such translation.
     */
    public static String getString(String text) {
        Map<String, String> translations = TEXTS.get(text);
        String translated = translations == null ? null : translations.get(Locale.getDefault().getLanguage());
        return translated == null ? text : translated;
    }
}
