/*
 * Records each saga step under its business key in a shared map, so /saga/response can show the
 * order in which steps ran. reserve, release and refund always return true. charge records its
 * step before checking the amount, so it appears in the list even when it throws.
 */
package com.drarenor.example;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.stereotype.Component;

/**
 * The service tasks of saga/exampleSaga.json; a charge above 100 fails. Keeps the steps run per
 * business key.
 */
@Component("exampleSagaActions")
public class ExampleSagaActions {

    public static final Map<String, List<String>> STEPS = new ConcurrentHashMap<>();

    private boolean step(String businessKey, String step) {
        // CopyOnWriteArrayList keeps concurrent appends for the same key safe.
        STEPS.computeIfAbsent(businessKey, k -> new CopyOnWriteArrayList<>()).add(step);
        return true;
    }

    public boolean reserve(String businessKey, int amount) {
        return step(businessKey, "reserve");
    }

    public boolean charge(String businessKey, int amount) {
        step(businessKey, "charge");
        // An amount of 100 passes; 101 throws and makes the saga compensate.
        if (amount > 100) {
            throw new IllegalStateException("cannot charge " + amount);
        }
        return true;
    }

    public boolean release(String businessKey) {
        return step(businessKey, "release");
    }

    public boolean refund(String businessKey) {
        return step(businessKey, "refund");
    }
}
