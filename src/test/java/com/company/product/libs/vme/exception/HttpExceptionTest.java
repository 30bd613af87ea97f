/*
 * JUnit checks of how HttpException builds its messages and of VmeFailures.isManagerUnavailable.
 * Each case builds exceptions directly from a status, a reason and a body and compares exact
 * strings. Any change to wording, separators or the length cap therefore fails here.
 */
package com.company.product.libs.vme.exception;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.SocketTimeoutException;

import org.junit.jupiter.api.Test;

/**
 * How manager failures read and which of them count as the manager being unavailable.
 */
class HttpExceptionTest {

    @Test
    void jsonBodiesGiveTheManagersMessageAndErrors() {
        // The manager's msg and the values of the errors object are joined as "msg: value; value"
        // in the object's order.
        HttpException e = new HttpException(400, "Bad Request", "{\"success\":false,\"msg\":\"Invalid\",\"errors\":{\"name\":\"required\",\"code\":\"taken\"}}");
        assertEquals("Invalid: required; taken", e.getManagerMessage());
        // getMessage puts "HTTP status reason: " in front of the manager message, and a 400 does
        // not count as unavailability.
        assertEquals("HTTP 400 Bad Request: Invalid: required; taken", e.getMessage());
        assertFalse(e.isManagerUnavailable());
        // With no msg only the error values remain. getManagerMessage carries no status, so the
        // null reason has no effect here.
        assertEquals("required", new HttpException(400, null, "{\"errors\":{\"name\":\"required\"}}").getManagerMessage());
        // Without a message the status describes the failure.
        assertEquals("HTTP 404 Not Found", new HttpException(404, " Not Found ").getManagerMessage());
    }

    @Test
    void htmlAndPlainBodiesAreSummarisedAndCapped() {
        // The title's double space collapses to one. The body's text is kept without tags, and the
        // contents of style and script are dropped, which leaves "502 Upstream down".
        String page = "<!DOCTYPE html><html><head><title>Bad  Gateway</title><style>h1{color:red}</style></head>"
                + "<body><h1>502</h1><h2><b>Upstream</b> down</h2><script>var x;</script></body></html>";
        HttpException gateway = new HttpException(502, "Bad Gateway", page);
        // A 502 switches to the unavailability wording, with the status in parentheses and the
        // page summary after "it answered with".
        assertEquals("The manager is not available (HTTP 502 Bad Gateway); it answered with the web page \"Bad Gateway\" (\"502 Upstream down\")",
                gateway.getMessage());
        assertTrue(gateway.isManagerUnavailable());
        // A page without a title is summarised by its body text alone. Text is joined as it
        // stands, so "plain text</p> here" reads "plain text here".
        assertEquals("HTTP 500 Internal Server Error: the web page \"plain text here\"",
                new HttpException(500, "Internal Server Error", "<html><body><p>plain text</p> here</body></html>").getMessage());

        // A plain-text body keeps only its first line.
        assertEquals("HTTP 500: boom at line 1", new HttpException(500, null, "boom at line 1\nstack trace").getMessage());
        // A 250-character body is cut to 200 characters in all: 199 x's followed by the ellipsis
        // U+2026.
        String summary = new HttpException(500, null, "x".repeat(250)).getMessage().substring("HTTP 500: ".length());
        assertEquals(200, summary.length());
        assertTrue(summary.endsWith("x\u2026"));

        // A 503 with an empty reason and no body gives the bare sentence, with no trailing space
        // and no "answered with" part.
        assertEquals("The manager is not available (HTTP 503)", new HttpException(503, "", null).getMessage());
        // A JSON body on a 504 contributes its msg, not the raw JSON.
        assertEquals("The manager is not available (HTTP 504 Gateway Timeout); it answered with slow",
                new HttpException(504, "Gateway Timeout", "{\"msg\":\"slow\"}").getMessage());
    }

    @Test
    void unavailabilityIsFoundAlongTheCauseChain() {
        // The check walks getCause links, so a SocketTimeoutException two levels down still
        // counts.
        assertTrue(VmeFailures.isManagerUnavailable(new RuntimeException(new IOException(new SocketTimeoutException("read")))));
        assertTrue(VmeFailures.isManagerUnavailable(new Exception(new HttpException(503, "Service Unavailable"))));
        assertTrue(VmeFailures.isManagerUnavailable(new VmeConnectionTimeoutException("timed out")));
        // The exception type itself marks unavailability, even for a 401 login reply. Its message
        // is the fixed MESSAGE constant, and the status goes to getDetail.
        VmeManagerUnavailableException login = new VmeManagerUnavailableException(401, "Unauthorized", null);
        assertTrue(VmeFailures.isManagerUnavailable(new Exception(login)));
        assertEquals("login answered HTTP 401 Unauthorized", login.getDetail());
        assertEquals(VmeManagerUnavailableException.MESSAGE, login.getMessage());

        // A 404 or a VmeNotFoundException is not unavailability, and null returns false instead of
        // throwing.
        assertFalse(VmeFailures.isManagerUnavailable(new Exception(new HttpException(404, "Not Found"))));
        assertFalse(VmeFailures.isManagerUnavailable(new VmeNotFoundException("no such server")));
        assertFalse(VmeFailures.isManagerUnavailable(null));
    }
}
