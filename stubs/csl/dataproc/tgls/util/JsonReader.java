/*
 * Stand-in for JsonReader of the csl.dataproc library, which no registry serves.
 * Only the members that infolab calls; the parsing is handed on to Jackson:
 * objects come back as Map, arrays as List, whole numbers as Integer (or Long when larger),
 * fractions as Double.
 */
package csl.dataproc.tgls.util;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.util.Map;

public class JsonReader {
    static final ObjectMapper mapper = new ObjectMapper();

    protected String source;

    public JsonReader(String source) {
        this.source = source;
    }

    public Map<String, Object> parseObject() {
        try {
            return mapper.readValue(source, new TypeReference<Map<String, Object>>() {});
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public static Object read(File file) {
        try {
            return mapper.readValue(file, Object.class);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }
}
