/*
 * Runs AdRepository.requestLearningAd against the local server and against subclasses whose
 * request returns a fixed Observable, recording each outcome as ok:adId or code:message. The load
 * helper clears the results, starts the request and waits for the first outcome. Every failure,
 * whether from the network, the status or parsing, arrives through onError with code 1 and a
 * message taken from its cause.
 */
package com.minovex.learnings.internal;

import static org.junit.Assert.assertEquals;

import com.minovex.learnings.AdError;
import com.minovex.learnings.Learnings;
import com.minovex.learnings.TestAdServer;
import com.minovex.learnings.core.data.LearningsData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.reactivex.Observable;

@RunWith(RobolectricTestRunner.class)
public class AdRepositoryTest {
    private final List<String> mResults = new CopyOnWriteArrayList<>();

    private final AdRepository.IAdLoadListener mListener = new AdRepository.IAdLoadListener() {
        @Override
        public void onSuccess(LearningsData data) {
            mResults.add("ok:" + data.getAdId());
        }

        @Override
        public void onError(AdError e) {
            mResults.add(e.getErrorCode() + ":" + e.getErrorMsg());
        }
    };

    @Before
    public void setUp() throws Exception {
        TestAdServer.startAndInitSdk();
    }

    private String load(AdRepository repository, String unitId) throws Exception {
        mResults.clear();
        repository.requestLearningAd(unitId, mListener);
        TestAdServer.await(() -> !mResults.isEmpty());
        return mResults.get(0);
    }

    /** A repository whose request answers with the given body, or fails with the given error. */
    private static AdRepository answering(final Observable<String> response) {
        // Overriding request replaces only the network call, so response parsing and error mapping
        // still run on the fixed body.
        return new AdRepository() {
            @Override
            public Observable<String> request(String adUnitId) {
                return response;
            }
        };
    }

    @Test
    public void everyFailureReachesTheListenerWithCodeOne() throws Exception {
        // On the server, a filled unit yields its ad id.
        assertEquals("ok:ad_banner_1", load(new AdRepository(), "learnings_banner"));
        // An unknown unit has an empty ads list.
        assertEquals("1:no_fill", load(new AdRepository(), "no_such_unit"));
        // The server refuses a request without an app id with a non-zero status code.
        Learnings.initializeSdk(RuntimeEnvironment.getApplication(), "");
        // The empty app id set above stays in force for the rest of this test; the fixed-answer
        // cases below don't reach the server.
        assertEquals("1:unknown app", load(new AdRepository(), "learnings_banner"));

        assertEquals("1:connection refused",
                load(answering(Observable.<String>error(new IOException("connection refused"))), "u"));
        // A body with no status fails with that message; an empty status object fails with an
        // empty message, which gives "1:".
        assertEquals("1:error status is null", load(answering(Observable.just("{}")), "u"));
        assertEquals("1:", load(answering(Observable.just("{\"status\":{}}")), "u"));
        // An ad without its required keys fails to parse.
        assertEquals("1:No value for click_link", load(answering(Observable.just(
                "{\"status\":{\"code\":0},\"data\":{\"ads\":[{\"ad_id\":\"a\"}]}}")), "u"));
    }
}
