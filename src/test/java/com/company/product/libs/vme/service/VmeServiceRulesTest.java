/*
 * Exercises VmeService's static paging helpers (listAllPages, collectChangedInstances) and its
 * query, response and task-result helpers with no manager behind them. Page fetches are lambdas
 * over rows, which cuts a slice from a numbered listing and delays each offset past 0 by less the
 * further it lies, so parallel fetches finish out of order. The offsets a fetch sees go into a
 * thread-safe list, which is checked after the call. Instance helpers run on an object built by
 * unconnected, which skips every constructor.
 */
package com.company.product.libs.vme.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.company.product.libs.vme.exception.VmeException;
import com.company.product.libs.vme.model.InstanceDto;
import com.company.product.libs.vme.model.VmeTaskExecutionResult;
import com.company.product.libs.vme.service.VmeService.Page;
import com.company.product.libs.vme.service.connection.VmeHttpResponse;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import org.junit.jupiter.api.Test;

import sun.misc.Unsafe;

/**
 * The rules the listing, query, response and task-result jobs rest on, without a manager.
 */
class VmeServiceRulesTest {

    /**
     * Key function for listAllPages: each Long row is its own id, so a row served twice shows up
     * as a repeated id.
     */
    private static final Function<Long, Long> ID = row -> row;

    /** Rows from..to-1 of a listing whose total is {@code total}; later offsets answer later. */
    private static Page<Long> rows(long offset, long size, long available, Long total) throws InterruptedException {
        // Offset 0 answers at once; offset 250 waits 300 - 125 = 175 ms, 500 waits 50 ms, and 600
        // or more waits nothing.
        Thread.sleep(offset == 0 ? 0 : Math.max(0, 300 - offset / 2));
        // Rows run from offset up to the smaller of available and offset + size. Total is passed
        // apart from available, so a listing can promise more rows than it holds. For example
        // rows(500, 250, 620, 620L) gives 500 to 619, and any offset at or past available gives an
        // empty page.
        return new Page<>(LongStream.range(offset, Math.min(available, offset + size)).boxed().collect(Collectors.toList()), total);
    }

    private static List<Long> range(long to) {
        return LongStream.range(0, to).boxed().collect(Collectors.toList());
    }

    /**
     * The first call has only the totals carried by each page; the second is also given a total
     * supplier. With pages of 250 and parallelism 3, both must return every row once, in offset
     * order.
     */
    @Test
    void listAllPagesKeepsOffsetOrderAndFallsBackOnShortPages() throws Exception {
        // Later pages answer first; rows still come back in offset order.
        assertEquals(range(620), VmeService.listAllPages(offset -> rows(offset, 250, 620, 620L), 3, ID));
        // A copy-on-write list, because the fetches may record their offsets from several threads
        // at once.
        List<Long> offsets = new CopyOnWriteArrayList<>();
        assertEquals(range(600), VmeService.listAllPages(offset -> {
            offsets.add(offset);
            return rows(offset, 250, 600, 600L);
        }, () -> 600L, 3, ID));
        // Sorted because the order across threads is not fixed; 600 rows at 250 a page need
        // offsets 0, 250 and 500 and no more.
        assertEquals(List.of(0L, 250L, 500L), offsets.stream().sorted().collect(Collectors.toList()));

        // A manager serving 100 rows a page is paged by row count, in both forms.
        offsets.clear();
        // Each page here holds only 100 rows, so later offsets must step by 100. Only the last
        // five recorded offsets are checked, leaving aside whatever was fetched before them.
        assertEquals(range(600), VmeService.listAllPages(offset -> {
            offsets.add(offset);
            return rows(offset, 100, 600, 600L);
        }, () -> 600L, 3, ID));
        assertEquals(List.of(100L, 200L, 300L, 400L, 500L), offsets.subList(offsets.size() - 5, offsets.size()));
        // No total at all: 230 rows arrive as pages of 100, 100 and 30, and the listing must still
        // end with all 230.
        assertEquals(range(230), VmeService.listAllPages(offset -> rows(offset, 100, 230, null), 3, ID));
    }

    @Test
    void listAllPagesRefusesRepeatedIdsAndShortListings() {
        // The fetch ignores its offset and always serves rows 0 to 99 with no total, one page at a
        // time. The page asked for at offset 100 repeats id 0, and the error must name both the id
        // and the offset.
        VmeException repeated = assertThrows(VmeException.class,
                () -> VmeService.listAllPages(offset -> rows(0, 100, 100, null), 1, ID));
        assertTrue(repeated.getMessage().contains("re-served inventory record id 0 at page offset 100"));

        // The total says 620 but only 500 rows exist: offsets 0 and 250 give 250 rows each and
        // offset 500 is empty.
        VmeException parallelShort = assertThrows(VmeException.class,
                () -> VmeService.listAllPages(offset -> rows(offset, 250, 500, 620L), 3, ID));
        assertTrue(parallelShort.getMessage().contains("collected 500 of the 620"));
        // The supplier promises 900 and 700 rows exist: offsets 0, 250 and 500 bring 250, 250 and
        // 200 rows.
        VmeException probedShort = assertThrows(VmeException.class,
                () -> VmeService.listAllPages(offset -> rows(offset, 250, 700, 900L), () -> 900L, 3, ID));
        assertTrue(probedShort.getMessage().contains("collected 700 of the 900"));
        // One page at a time, 100 rows a page, 200 rows present and 300 promised: the page at
        // offset 200 comes back empty before the total is reached.
        VmeException sequentialShort = assertThrows(VmeException.class,
                () -> VmeService.listAllPages(offset -> rows(offset, 100, 200, 300L), 1, ID));
        assertTrue(sequentialShort.getMessage().contains("empty inventory page at offset 200"));
    }

    @Test
    void collectChangedInstancesStopsAtTheFirstRowNotNewerThanTheMark() throws Exception {
        // 25 instances, newest first: instance i was updated at minute 59 - i.
        List<Long> offsets = new CopyOnWriteArrayList<>();
        // Row i of 25 has id i and was last updated at 10:(59 - i), so ids rise as times fall.
        // Pages are cut at VmeService.INCREMENTAL_PAGE rows.
        VmeService.PageFetch<InstanceDto> fetch = offset -> {
            offsets.add(offset);
            return new Page<>(LongStream.range(offset, Math.min(25, offset + VmeService.INCREMENTAL_PAGE)).mapToObj(i -> {
                InstanceDto row = new InstanceDto();
                row.setId(i);
                row.setLastUpdated(String.format("2026-12-01T10:%02d:00Z", 59 - i));
                return row;
            }).collect(Collectors.toList()), 25L);
        };
        // Against the mark 10:47, rows 0 to 11 (10:59 down to 10:48) are newer, and row 12, at
        // exactly 10:47, is not. So ids 0 to 11 come back, and no page after offset 10 is fetched.
        List<InstanceDto> changed = VmeService.collectChangedInstances(fetch, "2026-12-01T10:47:00Z", 100);
        assertEquals(range(12), changed.stream().map(InstanceDto::getId).collect(Collectors.toList()));
        assertEquals(List.of(0L, 10L), offsets);

        // The mark 09:00 is older than every row, so only the limit stops collection: a limit of 5
        // gives 6 rows, and a limit of 100, more than the 25 rows, gives all 25.
        assertEquals(6, VmeService.collectChangedInstances(fetch, "2026-12-01T09:00:00Z", 5).size());
        assertEquals(25, VmeService.collectChangedInstances(fetch, "2026-12-01T09:00:00Z", 100).size());
    }

    @Test
    void queriesAndResponsesAreClassified() throws Exception {
        VmeService service = unconnected();
        // The arguments are max, offset and zone id, and they appear in that order in the query.
        // With all three null, only max=1000 remains.
        assertEquals("?max=250&offset=500&zoneId=7", service.buildListQuery(250, 500L, 7L));
        assertEquals("?max=1000", service.buildListQuery(null, null, null));

        // A 400 counts as not found when its body says "no such" or "does not exist", in any
        // letter case, whether JSON or plain text. A 400 with another message does not, and
        // neither do the same words under a 500.
        assertTrue(service.isNotFoundResponse(new VmeHttpResponse(400, "{\"msg\":\"No such server 9\"}", Map.of(), "Bad Request")));
        assertTrue(service.isNotFoundResponse(new VmeHttpResponse(400, "Task 9 DOES NOT EXIST", Map.of(), "Bad Request")));
        assertFalse(service.isNotFoundResponse(new VmeHttpResponse(400, "{\"msg\":\"Invalid name\"}", Map.of(), "Bad Request")));
        assertFalse(service.isNotFoundResponse(new VmeHttpResponse(500, "no such server", Map.of(), "Internal Server Error")));

        // 200 and 204 pass while 199 and 205 are errors, pinning both edges of the accepted range.
        assertFalse(service.isErrorCode(200) || service.isErrorCode(204));
        assertTrue(service.isErrorCode(199) && service.isErrorCode(205));
    }

    @Test
    void taskExecutionStateAndOutputAreDerived() throws Exception {
        VmeService service = unconnected();
        // The process status overrides the job status: a job marked success whose process failed
        // is FAILED, and the process id 7 is kept.
        VmeTaskExecutionResult failed = service.parseTaskExecution(
                "{\"jobExecution\":{\"status\":\"success\",\"process\":{\"id\":7,\"status\":\"failed\",\"output\":\"flat out\"}}}");
        assertEquals(VmeTaskExecutionResult.State.FAILED, failed.getState());
        assertEquals(7L, failed.getProcessId());
        // A running job whose process is complete counts as SUCCESS; "executing" maps to RUNNING,
        // a missing status to QUEUED and an unknown word to UNKNOWN.
        assertEquals(VmeTaskExecutionResult.State.SUCCESS, service.parseTaskExecution(
                "{\"jobExecution\":{\"status\":\"running\",\"process\":{\"status\":\"complete\"}}}").getState());
        assertEquals(VmeTaskExecutionResult.State.RUNNING, service.parseTaskExecution(
                "{\"jobExecution\":{\"status\":\"executing\"}}").getState());
        assertEquals(VmeTaskExecutionResult.State.QUEUED, service.parseTaskExecution("{\"jobExecution\":{}}").getState());
        assertEquals(VmeTaskExecutionResult.State.UNKNOWN, service.parseTaskExecution("{\"jobExecution\":{\"status\":\"odd\"}}").getState());

        // Event text replaces the flat output; flat process fields only fill what is blank.
        service.applyProcessOutput(failed, "{\"process\":{\"output\":\"ignored\",\"error\":\"flat error\",\"message\":\"done\","
                + "\"events\":[{\"output\":\"step 1\"},{\"output\":\"step 2\",\"error\":\"\"}]}}");
        // The two event outputs, joined by a newline, replace both "flat out" and the payload's
        // own "ignored". The event's empty error counts as blank, so "flat error" fills it, and
        // "done" fills the message.
        assertEquals("step 1\nstep 2", failed.getOutput());
        assertEquals("flat error", failed.getError());
        assertEquals("done", failed.getMessage());
    }

    /** The query and parsing helpers use no connection, so they run on an instance that never logged in. */
    private static VmeService unconnected() throws Exception {
        // allocateInstance makes a VmeService without running any constructor, so every field
        // keeps its default and no connection is set up. Only helpers that read no such field can
        // be called on it.
        Field field = Unsafe.class.getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return (VmeService) ((Unsafe) field.get(null)).allocateInstance(VmeService.class);
    }
}
