/*
 * Exposes HTTP endpoints that start each of the example's three transaction modes and then report
 * what happened. /order runs the AT flow through ExampleOrderService, which calls /branch on this
 * same server. /branch inserts a row and returns the xid as seen in the headers, the per-thread
 * service context and Seata's root context. /tcc and /saga start the TCC action and the saga.
 * /tcc/phases and /saga/response read back the static maps that the TCC implementation, the saga
 * actions and the saga callbacks fill, keyed by the business data or the business key.
 */
package com.drarenor.example;

import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.sql.transaction.seata.DWSeataConstants;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaCallback;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaParam;
import com.drarenor.app.sql.transaction.seata.saga.DWSeataSagaResponse;

import io.seata.core.context.RootContext;

import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.core.env.Environment;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class ExampleController {

    /**
     * The saga responses that the callbacks received, per business key.
     */
    public static final Map<String, DWSeataSagaResponse> SAGA_RESPONSES = new ConcurrentHashMap<>();

    private final ExampleOrderService orderService;
    private final ExampleSaga exampleSaga;
    private final Environment environment;

    public ExampleController(ExampleOrderService orderService, ExampleSaga exampleSaga, Environment environment) {
        this.orderService = orderService;
        this.exampleSaga = exampleSaga;
        this.environment = environment;
    }

    /**
     * AT mode: fail=true throws after both calls, and the TC rolls back all three rows.
     */
    @PostMapping("/order")
    public Map<String, Object> order(@RequestParam String name, @RequestParam(defaultValue = "false") boolean fail) throws IOException {
        // local.server.port is the port the embedded server actually bound, so placeOrder calls
        // /branch on this same instance.
        return orderService.placeOrder(name, fail, "http://127.0.0.1:" + environment.getProperty("local.server.port"));
    }

    /**
     * What a call of this service sees of the xid, after inserting a row under it.
     */
    @GetMapping("/branch")
    public Map<String, Object> branch(HttpServletRequest request, @RequestParam String name) {
        orderService.insertOrder(name);
        Map<String, Object> seen = new LinkedHashMap<>();
        // The four entries let a caller compare the channels: the two raw headers, the service
        // context and the root context; a null shows that this channel did not carry the xid into
        // the call.
        seen.put(DWSeataConstants.KEY_HEADER_GTXID, request.getHeader(DWSeataConstants.KEY_HEADER_GTXID));
        seen.put(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, request.getHeader(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID));
        // The context belongs to the request thread, and get falls back to null when the key is
        // absent or holds null.
        seen.put("serviceContext", DWServiceContext.getContext().get(DWSeataConstants.KEY_HEADER_DRARENOR_GTXID, null));
        seen.put("rootContext", RootContext.getXID());
        return seen;
    }

    /**
     * TCC: fail=true fails the global transaction after the prepare; /tcc/phases shows the phases.
     */
    @PostMapping("/tcc")
    public void tcc(@RequestParam String data, @RequestParam(defaultValue = "false") boolean fail) {
        orderService.reserve(data, fail);
    }

    @GetMapping("/tcc/phases")
    public List<String> tccPhases(@RequestParam String data) {
        // An unknown data value gives an empty list rather than null.
        return ExampleTccActionImpl.PHASES.getOrDefault(data, List.of());
    }

    /**
     * Saga: an amount above 100 makes the charge fail and the saga compensate; /saga/response
     * shows what the callback received.
     */
    @PostMapping("/saga")
    public String saga(@RequestParam int amount, @RequestParam(defaultValue = "false") boolean async) {
        DWSeataSagaParam param = new DWSeataSagaParam().putParam("amount", amount);
        // Both doFinished and doError store the response, so /saga/response shows failed and
        // compensated runs as well as successful ones.
        param.setCallback(new DWSeataSagaCallback() {
            @Override
            protected void doFinished(DWSeataSagaResponse response) {
                SAGA_RESPONSES.put(response.getBusinessKey(), response);
            }

            @Override
            protected void doError(DWSeataSagaResponse response) {
                SAGA_RESPONSES.put(response.getBusinessKey(), response);
            }
        });
        // The two handlers run the same state machine; only orderAsync has enableAsync set.
        if (async) {
            exampleSaga.orderAsync(param);
        } else {
            exampleSaga.order(param);
        }
        // The business key is read from the param after the handler call, and the client passes it
        // to /saga/response; in async mode the response may not be stored yet.
        return param.getBusinessKey();
    }

    @GetMapping("/saga/response")
    public Map<String, Object> sagaResponse(@RequestParam String businessKey) {
        Map<String, Object> seen = new LinkedHashMap<>();
        // Both lookups give null for a business key that no step or callback has recorded.
        seen.put("steps", ExampleSagaActions.STEPS.get(businessKey));
        seen.put("response", SAGA_RESPONSES.get(businessKey));
        return seen;
    }
}
