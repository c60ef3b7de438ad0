/*
 * Base for the Robolectric tests. Before each test class it starts stubs/printer/printer.sh, which
 * provides /dev/ttyS9 and logs what it receives to target/printer.log as hex text; after the class
 * it stops the process. Tests check output with assertReceived, which searches that log, and wait
 * with await, which runs the main Looper while polling. closePorts closes both factories after
 * every test, so each test starts with ports shut.
 */
package com.dp.dp_serialportlist;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dp.dp_serialportlist.port.LabelCommands;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

/**
 * 测试基类：启动和停止打印机替身(stubs/printer/printer.sh)，读取它收到的字节，每个测试后关闭串口
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PrinterTest
{
    private static final File LOG = new File("target/printer.log");
    private static final File DEVICE = new File("/dev/ttyS9");
    private static Process process;
    /**
     * Robolectric's application, used as the Context for both factories.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    @BeforeClass
    public static void startPrinter() throws Exception
    {
        start(true);
    }

    @AfterClass
    public static void stop() throws Exception
    {
        // process is null the first time start calls stop, so there is nothing to stop.
        if (process != null)
        {
            process.destroy();
            process.waitFor();
            process = null;
            // Waits until the device is gone, so the next start's device check can't see the old
            // one.
            await(() -> !DEVICE.exists());
        }
    }

    @After
    public void closePorts()
    {
        Serialport_Factory.getSerialport_Factory(app).ClosePort();
        Serialport_Factory2.getSerialport_Factory(app, null).ClosePort();
    }

    /** 启动打印机替身，等它就绪 */
    static void start(boolean paper) throws Exception
    {
        stop();
        // Deleted first, so LOG.exists below means the new stub is running, not that an old file
        // is left over.
        LOG.delete();
        ProcessBuilder builder = new ProcessBuilder("stubs/printer/printer.sh", LOG.getPath()).inheritIO();
        if (!paper)
        {
            // start(false) adds --no-paper.
            builder.command().add("--no-paper");
        }
        process = builder.start();
        await(() -> LOG.exists() && DEVICE.exists());
    }

    /** 等打印机按顺序收到这些字节 */
    static void assertReceived(byte[]... commands)
    {
        await(() -> {
            try
            {
                // The log is read again on every poll, so bytes that arrive late are found on a
                // later try.
                String log = new String(Files.readAllBytes(LOG.toPath()));
                int at = 0;
                for (byte[] command : commands)
                {
                    // Each search starts from the previous match, so the commands must appear in
                    // the given order; one that is missing fails this poll.
                    at = log.indexOf(LabelCommands.toHexString(command), at);
                    if (at < 0)
                    {
                        return false;
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                // A log that is missing or unreadable counts as not ready yet.
                return false;
            }
        });
    }

    /** 运行主线程的Looper(测试开始后才有)，直到条件成立，最多10秒 */
    static void await(BooleanSupplier condition)
    {
        // Ten-second deadline; assertTrue fails once it has passed.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean())
        {
            assertTrue("timed out", System.currentTimeMillis() < end);
            if (Looper.getMainLooper() != null)
            {
                // Advances the Looper by 50 ms, so posted messages and delayed runnables run on
                // this thread.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            }
            try
            {
                Thread.sleep(20);
            }
            catch (InterruptedException e)
            {
                throw new AssertionError(e);
            }
        }
    }

    /** 在另一个线程里调用会阻塞的方法，同时运行主线程的Looper */
    static <T> T onThread(Callable<T> call) throws Exception
    {
        FutureTask<T> task = new FutureTask<T>(call);
        new Thread(task).start();
        // Waits through await rather than get, so the Looper keeps running while the call blocks.
        await(task::isDone);
        return task.get();
    }
}
