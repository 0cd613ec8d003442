/*
 * Device stand-in, its start: runs one Robolectric session, as a test runs, that launches the app
 * on a Phone and then reads the user's commands from standard input, one a line, printing the
 * screen after each. It stops at end of input or on "quit".
 */
package device;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public final class Device {
    public static void main(String[] args) {
        System.exit(new JUnitCore().run(Device.class).wasSuccessful() ? 0 : 1);
    }

    @Test public void session() throws Exception {
        Phone phone = new Phone().launch();
        System.out.println(phone.screen());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = input.readLine()) != null && !line.trim().equals("quit"); ) {
            if (line.isBlank() || line.trim().startsWith("#")) continue;
            System.out.println("> " + line.trim());
            try {
                phone.command(line);
            } catch (Exception | AssertionError error) {
                System.out.println("! " + error.getMessage());
            }
            System.out.println(phone.screen());
        }
    }
}
