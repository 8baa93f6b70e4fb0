package io.lanlenix.mirror;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import org.junit.Before;
import org.robolectric.Robolectric;

import java.util.Random;
import java.util.function.BooleanSupplier;

import app.nfc.FirmwareBuffer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Drives the firmware wizard as a user does, over the USB folder stand-in. */
public abstract class FirmwareTestBase extends MainUiBase {
    FwBitFolder storage;

    @Before public void installStorage() throws Exception { storage = FwBitFolder.install(); }

    static byte[] sample(int size) { byte[] bytes = new byte[size]; new Random(size).nextBytes(bytes); return bytes; }

    /** A checked image as the file read makes it: version as name, SHA-256 hex as label. */
    static FirmwareBuffer image(byte[] bytes) throws Exception {
        return new FirmwareBuffer("1.2.3", sha256(bytes), bytes.clone());
    }

    static DeviceFirmwareActivity wizard(Intent intent) { return Robolectric.buildActivity(DeviceFirmwareActivity.class, intent).setup().get(); }

    static void tap(DeviceFirmwareActivity wizard, String key) { click(screen(wizard), wizard.localize(key)); }

    static boolean shows(DeviceFirmwareActivity wizard, String key) { return find(screen(wizard), wizard.localize(key)) != null; }

    /** Chooses the model card with the given title ("Lanlenix BIT" or "Lanlenix Original"). */
    static void choose(DeviceFirmwareActivity wizard, String title) { click(screen(wizard), title); }

    /** Picks a file in the system picker the wizard opens, leaving the read running. */
    Thread startPick(DeviceFirmwareActivity wizard, String name, byte[] bytes) throws Exception {
        tap(wizard, "deviceSelectFile");
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(storage.putFile(name, bytes)));
        return wizard.localReadThread;
    }

    void pick(DeviceFirmwareActivity wizard, String name, byte[] bytes) throws Exception {
        startPick(wizard, name, bytes).join();
        idle();
    }

    /** On the guide, chooses the folder in the tree picker the wizard opens. */
    static void chooseFolder(DeviceFirmwareActivity wizard, Uri tree) {
        tap(wizard, "deviceChooseFolder");
        Intent picker = shadowOf(wizard).getNextStartedActivityForResult().intent;
        shadowOf(wizard).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
    }

    /** Lets the main looper run what the worker threads post until the condition holds. */
    static void await(BooleanSupplier condition, Looper... workers) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 30_000; !condition.getAsBoolean(); Thread.sleep(5)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            for (Looper worker : workers) shadowOf(worker).idle();
            idle();
        }
    }
}
