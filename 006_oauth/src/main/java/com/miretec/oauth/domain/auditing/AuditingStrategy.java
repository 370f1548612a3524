/*
 * Describes one HTTP interface for auditing: its HTTP method, its URI, a description, its accepted
 * parameters and the kinds of results it returns. Parameters and results are nested bean types
 * held in lists on the outer object. Each of these types has one of the two nested enums as its
 * type. Each enum constant carries a Chinese display label, which getName returns. Every accessor
 * reads or replaces the field directly, so the lists returned are the stored references and
 * changes to them show up in this object. Nothing checks that the fields are filled in or
 * consistent with each other.
 */
package com.miretec.oauth.domain.auditing;

import com.miretec.oauth.domain.raw.Domain;

import java.util.List;

public class AuditingStrategy extends Domain {
    /**
     * An HTTP method as a free string. Nothing limits it to a fixed set of verbs.
     */
    private String method;

    private String uri;

    /**
     * The declared inputs of the interface. This may be null until setParameters is called, so
     * callers must handle a null list.
     */
    private List<InterfaceParameter> parameters;

    /**
     * The declared outputs of the interface. Like parameters, this stays null until it is set.
     */
    private List<InterfaceResult> results;

    private String description;

    /**
     * One input of the interface, made of a name, a value kind, whether it is required, and a
     * description.
     */
    public static class InterfaceParameter {
        private String name;

        private InterfaceParamType type;

        /**
         * A boxed Boolean, so it may be null as well as true or false. Callers that unbox it must
         * handle null.
         */
        private Boolean required;

        private String description;

        public String getName() {
            return name;
        }

        public InterfaceParamType getType() {
            return type;
        }

        public Boolean getRequired() {
            return required;
        }

        public String getDescription() {
            return description;
        }

        public void setName(String name) {
            this.name = name;
        }

        public void setType(InterfaceParamType type) {
            this.type = type;
        }

        public void setRequired(Boolean required) {
            this.required = required;
        }

        public void setDescription(String description) {
            this.description = description;
        }
    }

    /**
     * One possible output of the interface. It has a result kind, a description, a sample value
     * and an identifier.
     */
    public static class InterfaceResult {
        private InterfaceResultType type;

        private String description;

        /**
         * A sample of the output kept as text, even when the type is BINARY.
         */
        private String example;

        private String identifier;

        public InterfaceResultType getType() {
            return type;
        }

        public String getDescription() {
            return description;
        }

        public String getExample() {
            return example;
        }

        public String getIdentifier() {
            return identifier;
        }

        public void setType(InterfaceResultType type) {
            this.type = type;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void setExample(String example) {
            this.example = example;
        }

        public void setIdentifier(String identifier) {
            this.identifier = identifier;
        }
    }

    /**
     * The value kinds a parameter may have. The label of each constant is its Chinese display
     * text: string, number or enum.
     */
    public enum InterfaceParamType {
        STRING("字符串"),
        NUMBER("数字"),
        ENUM("枚举");

        private String name;

        InterfaceParamType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * The result kinds an output may have. JSON's label is the same as its constant name, while
     * STRING and BINARY have Chinese labels.
     */
    public enum InterfaceResultType {
        JSON("JSON"),
        STRING("字符串"),
        BINARY("二进制");

        private String name;

        InterfaceResultType(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public List<InterfaceParameter> getParameters() {
        return parameters;
    }

    public List<InterfaceResult> getResults() {
        return results;
    }

    public String getDescription() {
        return description;
    }

    public void setMethod(String method) {
        this.method = method;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public void setParameters(List<InterfaceParameter> parameters) {
        this.parameters = parameters;
    }

    public void setResults(List<InterfaceResult> results) {
        this.results = results;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
