/*
 * Stand-in for JsonWriter of the csl.dataproc library, which no registry serves.
 * Only the members that infolab calls; the writing is handed on to Jackson.
 */
package csl.dataproc.tgls.util;

public class JsonWriter {
    protected StringBuilder source = new StringBuilder();

    public JsonWriter write(Object value) {
        try {
            source.append(JsonReader.mapper.writeValueAsString(value));
            return this;
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
    }

    public String toSource() {
        return source.toString();
    }
}
