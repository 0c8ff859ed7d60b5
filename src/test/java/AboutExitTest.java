/*
 * Checks two menu items: 3 shows screen 21 with 1.0.0 in its text, and 9 passes screen 13 until
 * TerMidlet.instance becomes null.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AboutExitTest {
    @Test
    public void aboutShowsVersionAndExitSaysGoodbye() {
        Phone.toMenu();
        Phone.choose(3);
        assertTrue(String.join(" ", Phone.message(21)).contains("1.0.0"));
        Phone.until(Phone.LEFT, () -> Phone.on(1));

        Phone.choose(9);
        Phone.screen(13);
        Phone.await(() -> TerMidlet.instance == null, 5000);
    }
}
