/*
 * Substitutes literal placeholder strings in a web template with their values.
 */
package com.tencent.klevin.ads.template;

import java.util.Map;

/**
 * Fills a web template's placeholders such as {IMAGE_URL}.
 */
public class TemplateUtils {

    /**
     * Replaces every occurrence of each key by its value (null by ""), in the map's order. A null
     * template stays null.
     */
    public static String replacePlaceholders(String template, Map<String, String> values) {
        if (template == null) {
            return null;
        }
        // Text inserted by earlier replacements is scanned by later keys: with {A}→"{B}" before
        // {B}→"x", the template "{A}" ends as "x".
        for (Map.Entry<String, String> entry : values.entrySet()) {
            template = template.replace(entry.getKey(), entry.getValue() == null ? "" : entry.getValue());
        }
        return template;
    }
}
