package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;

import org.junit.Test;

/**
 * The rules jobs 5-7 rest on (ReadingRules): paging and unread counts in PageManager, the image
 * cache's eviction when memory runs low, the usage report records. They run in a JVM with a small
 * fixed heap, where the test can bring free memory under ImageCache.memoryLimit.
 */
public class ReadingRulesTest {

    @Test
    public void pagingCacheAndReportRules() throws Exception {
        // The child JVM gets a fixed 64 MB heap, a small young generation and the serial
        // collector, so the test can push free memory under ImageCache.memoryLimit.
        Process run = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Xms64m", "-Xmx64m", "-Xmn4m", "-XX:+UseSerialGC",
                "-Dproject.basedir=" + System.getProperty("project.basedir", "."), "-cp", System.getProperty("java.class.path"),
                "org.junit.runner.JUnitCore", ReadingRules.class.getName()).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The output is drained to its end before waitFor, so the child never blocks on a full
        // pipe.
        for (int b; (b = run.getInputStream().read()) >= 0;) {
            out.write(b);
        }
        System.out.print(out);
        // JUnitCore exits with 0 only when every test passed; its output becomes the failure
        // message.
        assertEquals(out.toString(), 0, run.waitFor());
    }
}
