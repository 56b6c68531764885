package app.signature;

import com.bumptech.glide.load.Key;

import java.security.MessageDigest;

/**
 * A shared key that adds nothing to the digest it is given.
 */
public final class EmptySignature implements Key {

    /**
     * One shared instance serves every caller, since the key carries no state and all instances
     * would hash alike.
     */
    private static final EmptySignature EMPTY = new EmptySignature();

    public static EmptySignature getInstance() {
        return EMPTY;
    }

    private EmptySignature() {
        // Do nothing.
    }

    /**
     * Left empty so this key adds no bytes to the digest.
     */
    @Override
    public void updateDiskCacheKey(MessageDigest messageDigest) {
        // Adds nothing to the digest.
    }

    @Override
    public String toString() {
        return "EmptySignature";
    }
}
