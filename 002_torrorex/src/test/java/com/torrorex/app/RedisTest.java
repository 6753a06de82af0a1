/*
 * Checks the Idempotent aspect and Redis caching against a live Redis server through the test
 * application. OrderService's methods are called through their Spring proxy. A token found in the
 * marked argument guards each call with a key named Idempotent: plus the token. The tests cover
 * refusal of a second call while the first runs, return of a stored result, a race between two
 * callers, calls without a token, removal of the key on failure, and a cached result with its
 * prefix and time to live.
 */
package com.torrorex.app;

import com.torrorex.idempotent.Idempotent;
import com.torrorex.idempotent.IdempotentRequest;
import com.torrorex.platform.mvc.JsonView;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.stereotype.Service;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.web.servlet.ModelAndView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Against the Redis server of stubs/start.sh.
 */
@RunWith(SpringRunner.class)
@SpringBootTest(classes = {TestApplication.class, RedisTest.OrderService.class})
public class RedisTest {

    public static class Goods {
        private String id;

        public Goods() {
        }

        Goods(String id) {
            this.id = id;
        }
    }

    @Service
    public static class OrderService {
        // static: the test holds a proxy, whose own fields are not the bean's
        static final AtomicInteger runs = new AtomicInteger();
        /**
         * Counted down once submit is running, so the test knows the first call is inside.
         */
        static final CountDownLatch started = new CountDownLatch(1);
        /**
         * Holds submit inside until the test has made its second call and lets it go.
         */
        static final CountDownLatch release = new CountDownLatch(1);

        /**
         * With the default clean-up, the key is expected to be gone once the call ends.
         */
        @Idempotent
        public Object submit(@IdempotentRequest HttpServletRequest request) throws InterruptedException {
            started.countDown();
            release.await(10, TimeUnit.SECONDS);
            return "submitted";
        }

        /**
         * completeClean false keeps the result stored, so a second call with the same token
         * returns it without running.
         */
        @Idempotent(completeClean = false)
        public String keep(@IdempotentRequest String token) {
            return "run" + runs.incrementAndGet();
        }

        @Idempotent(completeClean = false)
        public Object once(@IdempotentRequest Object request) {
            return "run" + runs.incrementAndGet();
        }

        /**
         * No argument is marked, so the call is expected to run unguarded.
         */
        @Idempotent
        public Object unmarked(String value) {
            return value;
        }

        @Idempotent
        public String fail(@IdempotentRequest String token) {
            throw new IllegalStateException("fail");
        }

        /**
         * find counts its runs, so the test can tell a cache hit from a real call.
         */
        @Cacheable("goods")
        public Goods find(String id) {
            runs.incrementAndGet();
            return new Goods(id);
        }
    }

    @Autowired
    private OrderService service;

    @Autowired
    private StringRedisTemplate redis;

    @Test
    public void secondCallWhileRunningIsRefused() throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.addHeader("token", UUID.randomUUID().toString());
        // The first call runs on another thread and blocks on release while it is inside submit.
        CompletableFuture<Object> first = CompletableFuture.supplyAsync(() -> {
            try {
                return service.submit(request);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        });
        assertTrue(OrderService.started.await(10, TimeUnit.SECONDS));

        // A second call with the same token, made while the first is still running, returns a
        // ModelAndView. Its JsonView renders the refusal text, and submit does not run.
        ModelAndView refused = (ModelAndView) service.submit(request);
        MockHttpServletResponse response = new MockHttpServletResponse();
        ((JsonView) refused.getView()).render(null, new MockHttpServletRequest(), response);
        assertTrue(response.getContentAsString(), response.getContentAsString().contains("订单重复提交！"));

        // Releasing the first call lets it return its result, after which its Idempotent key is
        // gone.
        OrderService.release.countDown();
        assertEquals("submitted", first.get(10, TimeUnit.SECONDS));
        assertFalse(redis.hasKey("Idempotent:" + request.getHeader("token")));
    }

    @Test
    public void storedResultIsReturnedWithoutRunning() {
        String token = UUID.randomUUID().toString();
        // The second call returns the stored first result, and runs still equals that result's
        // number, so the method ran only once.
        String result = service.keep(token);
        assertEquals(result, service.keep(token));
        assertEquals(result, "run" + OrderService.runs.get());
    }

    @Test
    public void concurrentCallsWithOneTokenRunOnce() throws Exception {
        // runs is shared by all tests, so only its increase is checked.
        int runs = OrderService.runs.get();
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 50; i++) {
                String token = UUID.randomUUID().toString();
                // A barrier of two starts both calls on one token at the same moment. Fifty rounds
                // with new tokens must add exactly 50 runs.
                CyclicBarrier barrier = new CyclicBarrier(2);
                Callable<Object> call = () -> {
                    barrier.await();
                    return service.once(token);
                };
                pool.invokeAll(Arrays.asList(call, call));
            }
        } finally {
            pool.shutdown();
        }
        assertEquals(runs + 50, OrderService.runs.get());
    }

    @Test
    public void callsWithoutTokenRunUnguarded() {
        // A bare request has no token header or parameter, so both calls run and return different
        // counts.
        Object first = service.once(new MockHttpServletRequest());
        assertNotEquals(first, service.once(new MockHttpServletRequest()));
        assertEquals("v", service.unmarked("v"));
    }

    @Test
    public void failedCallLeavesNoKey() {
        String token = UUID.randomUUID().toString();
        try {
            // The call throws, and no Idempotent key for its token may be left behind.
            service.fail(token);
            fail("the call throws");
        } catch (IllegalStateException expected) {
        }
        assertFalse(redis.hasKey("Idempotent:" + token));
    }

    @Test
    public void cacheableResultStoredWithPrefixAndTtl() {
        String id = UUID.randomUUID().toString();
        int runs = OrderService.runs.get();
        Goods goods = service.find(id);
        Goods cached = service.find(id);
        assertEquals(runs + 1, OrderService.runs.get());
        assertEquals(goods.id, cached.id);
        // The cache entry is expected under the test: prefix plus the cache name and the id, with
        // a time to live above 0 and at most 60 seconds.
        long ttl = redis.getExpire("test:goods:" + id, TimeUnit.SECONDS);
        assertTrue("ttl " + ttl, ttl > 0 && ttl <= 60);
    }
}
