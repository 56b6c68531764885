/*
 * Rewinds a ParcelFileDescriptor by seeking its file descriptor back to offset 0 and handing back
 * the same descriptor object. The factory casts its Object argument to ParcelFileDescriptor and
 * wraps it in a rewinder. Any other type fails with ClassCastException. cleanup does nothing, so
 * the descriptor stays open after use.
 */
package data.io;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;

import java.io.IOException;

/** Rewinds {@link ParcelFileDescriptor} instances using {@link Os#lseek(java.io.FileDescriptor, long, int)}. */
public final class ParcelFileDescriptorRewinder implements Rewinder {
    private final Seeker seeker;

    public ParcelFileDescriptorRewinder(ParcelFileDescriptor descriptor) { this.seeker = new Seeker(descriptor); }

    /**
     * Returns true unconditionally; nothing about the device or descriptor is checked.
     */
    public static boolean supportsRewind() { return true; }

    @Override
    public void cleanup() {}

    @Override
    public ParcelFileDescriptor rewind() { return this.seeker.rewind(); }

    private static final class Seeker {
        Seeker(ParcelFileDescriptor descriptor) { this.descriptor = descriptor; }

        ParcelFileDescriptor rewind() {
            // An lseek failure arrives as an ErrnoException. It is wrapped in an IOException and
            // thrown unchecked, so rewind needs no throws clause. The throw keyword in front of
            // sneakyThrow tells the compiler that this path never returns.
            try {
                Os.lseek(this.descriptor.getFileDescriptor(), 0, OsConstants.SEEK_SET);
                return this.descriptor;
            } catch (ErrnoException e) { throw sneakyThrow(new IOException(e)); }
        }

        // Throws a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
            // T is inferred as RuntimeException at the call site, and the cast is erased, so the
            // checked IOException passes through unchanged.
            throw (T) thrown;
        }

        private final ParcelFileDescriptor descriptor;
    }

    /** Factory for producing {@link ParcelFileDescriptorRewinder} instances. */
    public static final class ParcelFileDescriptorRewinderFactory implements Rewinder.RewinderFactory {
        @Override
        public Class getDataClass() { return ParcelFileDescriptor.class; }

        @Override
        public Rewinder create(Object data) { return createRewinder((ParcelFileDescriptor) data); }

        public Rewinder createRewinder(ParcelFileDescriptor descriptor) { return new ParcelFileDescriptorRewinder(descriptor); }
    }
}
