/*
 * Base class for host tests: before each test Host.reset gets a fresh temporary folder for the
 * picker, and after it Host.stopAll ends any running transfer.
 */
package be.sybeza.localshare;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/** A test in the host: the device set up before it, and what it left running stopped after it. */
public abstract class HostCase {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() throws Exception {
        Host.reset(tmp.newFolder());
    }

    @After
    public void tearDown() {
        Host.stopAll();
    }
}
