/*
 * Robolectric tests of the PIN calls against the StandIn server. send runs one call with a fresh
 * Answer and idles until that call finishes; body reads an error answer's bytes as UTF-8. The
 * first test signs in and takes a PIN through create, validate, unlock, repeated wrong unlocks and
 * delete. The second checks that create and delete return null when there is no base URL.
 */
package com.ixravio.ion.apiclient.pin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ixravio.ion.provisioning.ProvisionedTenant;
import com.ixravio.ion.request.CernVolley;
import com.ixravio.ion.security.IonApplication;
import com.ixravio.ion.session.IonAuthnSessionUtils;
import com.ixravio.ion.session.IonSessionUtils;
import com.ixravio.testing.StandIn;
import com.ixravio.testing.StandIn.Answer;
import com.ixravio.testing.StandIn.Screen;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/** The PIN calls and the server's answers the PIN screens handle. */
@RunWith(RobolectricTestRunner.class)
public class PinApiClientTest {

    @After
    public void tearDown() {
        // The cookie and the session are cleared after each test so that a sign-in does not carry
        // over.
        CernVolley.clearSessionCookie(IonApplication.getInstance());
        IonSessionUtils.clear(IonApplication.getInstance());
    }

    private static Answer<String> send(Consumer<Answer<String>> call) {
        Answer<String> answer = new Answer<>();
        call.accept(answer);
        StandIn.idleUntil(() -> answer.finished);
        return answer;
    }

    private static String body(Answer<String> answer) {
        // Only for answers that ended in an error with a network response.
        return new String(answer.error.networkResponse.data, StandardCharsets.UTF_8);
    }

    @Test
    public void pinIsCreatedCheckedAndDeletedWithTheServersErrorAnswers() {
        ProvisionedTenant tenant = new ProvisionedTenant();
        tenant.tenantId = "t-pin";
        // The tenant is set first, with the same id that the sign-in uses.
        IonAuthnSessionUtils.setTenant(tenant);
        StandIn.signIn("t-pin", "nurse.pin");
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();

        Answer<String> obvious = send(a -> PinApiClient.createPin("1234", a, screen));
        assertEquals(422, obvious.error.networkResponse.statusCode);
        // The server refuses "1234" with 422 and names the reason in the body; the next PIN is
        // accepted.
        assertTrue(body(obvious).contains("PIN_BLACKLISTED"));
        assertEquals(204, send(a -> PinApiClient.createPin("2580", a, screen)).noContent.statusCode);
        assertEquals(204, send(a -> PinApiClient.validatePin("2580", a, screen)).noContent.statusCode);
        assertEquals(204, send(a -> PinApiClient.unlockWithPin("2580", a, screen)).noContent.statusCode);

        // attempt runs from 1 to 4, so four wrong unlocks each get 403; the fifth wrong one below
        // gets 404 with PIN_ATTEMPTS_EXCEEDED.
        for (int attempt = 1; attempt < 5; attempt++) {
            assertEquals(403, send(a -> PinApiClient.unlockWithPin("0000", a, screen)).error.networkResponse.statusCode);
        }
        Answer<String> exceeded = send(a -> PinApiClient.unlockWithPin("0000", a, screen));
        assertEquals(404, exceeded.error.networkResponse.statusCode);
        assertTrue(body(exceeded).contains("PIN_ATTEMPTS_EXCEEDED"));

        // Delete still answers 204 after the attempts ran out.
        assertEquals(204, send(a -> PinApiClient.deletePin(a, screen)).noContent.statusCode);
    }

    @Test
    public void withoutABaseUrlCreateAndDeleteSendNothing() {
        Screen screen = Robolectric.buildActivity(Screen.class).setup().get();
        // Precondition: the app has no base URL here.
        assertNull(IonApplication.getInstance().getBaseUrl());

        assertNull(PinApiClient.createPin("2580", new Answer<>(), screen));
        assertNull(PinApiClient.deletePin(new Answer<>(), screen));
    }
}
