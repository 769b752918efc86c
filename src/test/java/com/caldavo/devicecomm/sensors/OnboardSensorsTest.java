/*
 * Drives the onboard accelerometer, light sensor and temperature probe through Robolectric's
 * sensor shadow and checks the byte records their readSampleData methods return. The single test
 * registers one default sensor per type and launches the app so the three singletons connect. It
 * then pushes readings with report and moves the main looper's clock with advance so that periodic
 * sampling fires. The ints and doubles helpers keep only the byte count the reader returned and
 * decode it little-endian. The steps share the sensors field and must run in order: instant reads,
 * then periodic records, then queue overflow.
 */
package com.caldavo.devicecomm.sensors;

import static android.hardware.Sensor.TYPE_ACCELEROMETER;
import static android.hardware.Sensor.TYPE_AMBIENT_TEMPERATURE;
import static android.hardware.Sensor.TYPE_LIGHT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import com.dalmevik.caldavo.Spark.AppLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorBuilder;
import org.robolectric.shadows.SensorEventBuilder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.function.ToIntFunction;

/** Accelerometer, light and temperature records, instant and periodic. */
@RunWith(RobolectricTestRunner.class)
public class OnboardSensorsTest {

    /**
     * The three sensor types this test installs and feeds, in the order report sends readings to
     * them.
     */
    private static final int[] TYPES = {TYPE_ACCELEROMETER, TYPE_LIGHT, TYPE_AMBIENT_TEMPERATURE};

    private SensorManager sensors;

    /** Each sensor reports its reading: the accelerometer (v, -v, v / 4), the others v. */
    private void report(float v) {
        for (int type : TYPES) {
            Sensor sensor = sensors.getDefaultSensor(type);
            float[] values = type == TYPE_ACCELEROMETER ? new float[] {v, -v, v / 4} : new float[] {v};
            // The timestamp is fixed at 0, and each event goes only to listeners of that one
            // sensor, so a single call gives all three sensors the same v.
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).setTimestamp(0).build(), sensor);
        }
    }

    /**
     * Idles the main looper for this much simulated time, running each posted task whose delay
     * falls inside it; this is what fires the sampling timers.
     */
    private static void advance(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static ByteBuffer read(ToIntFunction<byte[]> reader, int size) {
        byte[] bytes = new byte[size];
        // The wrapped length is the reader's return value, so remaining() counts the bytes
        // written, not the array size: a 64-byte array with 16 bytes written gives a 16-byte
        // buffer.
        return ByteBuffer.wrap(bytes, 0, reader.applyAsInt(bytes)).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static int[] ints(ToIntFunction<byte[]> reader, int size) {
        ByteBuffer b = read(reader, size);
        // Integer division drops any trailing bytes that don't fill a whole int.
        int[] values = new int[b.remaining() / 4];
        b.asIntBuffer().get(values);
        return values;
    }

    private static double[] doubles(ToIntFunction<byte[]> reader, int size) {
        ByteBuffer b = read(reader, size);
        double[] values = new double[b.remaining() / 8];
        b.asDoubleBuffer().get(values);
        return values;
    }

    @Test
    public void sensorsGiveInstantAndPeriodicRecords() {
        // Sensors are added before launch so the app finds a default sensor of each type when it
        // connects.
        sensors = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
        for (int type : TYPES)
            shadowOf(sensors).addSensor(SensorBuilder.newBuilder().setType(type).build());
        AppLauncher.launch();
        OnboardAccelerometer accel = OnboardAccelerometer.getInstance();
        OnboardLightSensor light = OnboardLightSensor.getInstance();
        OnboardTempProbe temp = OnboardTempProbe.getInstance();
        assertTrue(accel.IsConnected() && light.IsConnected() && temp.IsConnected());

        // Instant: x, y, z in thousandths and a 0 tic; lux and °C as doubles.
        report(9.81f);
        // 9.81 gives 9810 and -9810; 9.81 / 4 = 2.4525 is expected as 2453, so the thousandths are
        // rounded, not truncated.
        assertArrayEquals(new int[] {9810, -9810, 2453, 0}, ints(accel::readSampleData, 64));
        // Expected as the float 9.81f widened to double, with delta 0, so the stored value must
        // equal the float reading exactly rather than the decimal 9.81.
        assertArrayEquals(new double[] {9.81f}, doubles(light::readSampleData, 64), 0);
        assertArrayEquals(new double[] {9.81f}, doubles(temp::readSampleData, 64), 0);

        // Every 100 ms one record holding the reading of that period.
        assertTrue(accel.startSampling(100) && light.startSampling(100) && temp.startSampling(100));
        // Each v is reported before the 100 ms tick and again after it, so a period's record holds
        // the last reading before its tick; the second report is replaced by the next pass's
        // first.
        for (float v : new float[] {1, 2, 4}) {
            report(v);
            advance(100);
            report(v);
        }
        assertArrayEquals(new int[] {1000, -1000, 250, 0, 2000, -2000, 500, 0, 4000, -4000, 1000, 0},
                ints(accel::readSampleData, 3 * 16));
        // A 13-byte array holds one 8-byte double plus five spare bytes, and only that first
        // record comes back: a record is never split across reads.
        assertArrayEquals(new double[] {1}, doubles(light::readSampleData, 8 + 5), 0);
        // 33 bytes would fit four doubles, but only two light records remain.
        assertArrayEquals(new double[] {2, 4}, doubles(light::readSampleData, 4 * 8 + 1), 0);
        assertArrayEquals(new double[] {1, 2, 4}, doubles(temp::readSampleData, 4 * 8 + 1), 0);

        // 4096 pending records are kept; the 4097th stops sampling and drops the queue, and reads
        // are then instant again.
        advance(4096 * 100);
        // A 17-byte read takes one 16-byte record, leaving 4095 of the 4096 queued.
        assertEquals(4, ints(accel::readSampleData, 17).length);
        assertEquals(1, doubles(light::readSampleData, 9).length);
        assertEquals(1, doubles(temp::readSampleData, 9).length);
        // Two more periods bring the pending count to 4097.
        advance(200);
        // The first read after the drop gives an empty buffer; only the read after it is instant.
        assertEquals(0, read(accel::readSampleData, 65).remaining());
        assertEquals(0, read(light::readSampleData, 65).remaining());
        assertEquals(0, read(temp::readSampleData, 65).remaining());
        // The instant reading is the last one reported, v = 4: 4000, -4000 and 4 / 4 = 1 gives
        // 1000.
        assertArrayEquals(new int[] {4000, -4000, 1000, 0}, ints(accel::readSampleData, 65));
        assertArrayEquals(new double[] {4}, doubles(light::readSampleData, 65), 0);
        assertArrayEquals(new double[] {4}, doubles(temp::readSampleData, 65), 0);
    }
}
