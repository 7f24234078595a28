import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * RecordStore reaches its store manager through MIDletBridge's emulator, which a plain JVM does
 * not have, so the test installs one that keeps the stores in memory.
 */
public class SaveStoreTest
{
    private MicroEmulator previous;

    @Before
    public void installEmulator()
    {
        previous = MIDletBridge.getMicroEmulator();
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator()
        {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public void notifyDestroyed(MIDletContext context) {}
            public void destroyMIDletContext(MIDletContext context) {}
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @After
    public void restoreEmulator()
    {
        MIDletBridge.setMicroEmulator(previous);
    }

    @Test
    public void settingIsSavedReplacedReadAndDeleted()
    {
        assertNull(SaveStore.read("SETTINGS", 1));
        SaveStore.write("SETTINGS", 1, new byte[] { 3, 1, 4 });
        assertArrayEquals(new byte[] { 3, 1, 4 }, SaveStore.read("SETTINGS", 1));
        SaveStore.write("SETTINGS", 1, new byte[] { 2, 7 });
        assertArrayEquals(new byte[] { 2, 7 }, SaveStore.read("SETTINGS", 1));
        assertNull(SaveStore.read("SETTINGS", 2));
        SaveStore.delete("SETTINGS");
        SaveStore.delete("CAREER");
        assertNull(SaveStore.read("SETTINGS", 1));
    }
}
