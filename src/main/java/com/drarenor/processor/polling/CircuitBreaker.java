package com.drarenor.processor.polling;

/**
 * The breaker state; value() is the word that travels in {"circuitBreaker":"..."}.
 */
public enum CircuitBreaker {
    OPEN("open"),
    CLOSED("closed");

    private final String value;

    CircuitBreaker(String value) {
        this.value = value;
    }

    public String value() {
        return value;
    }

    /**
     * Reads a value back, in any case; null for a word that is no state.
     */
    public static CircuitBreaker fromString(String value) {
        for (CircuitBreaker circuitBreaker : values()) {
            if (circuitBreaker.value.equalsIgnoreCase(value)) {
                return circuitBreaker;
            }
        }
        return null;
    }
}
