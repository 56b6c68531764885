package app.signature;

import d3.j_2;

import i2.e_2;

import java.security.MessageDigest;

/**
 * A key whose identity and digest come from the wrapped object.
 */
public final class ObjectKey implements e_2 {
    private final Object object;

    public ObjectKey(Object object) {
        // The wrapped object is fixed here; equality, hash and digest all come from it.
        this.object = j_2.d(object);
    }

    @Override
    public void a(MessageDigest messageDigest) {
        // The digest is built from toString, so two objects with equal text give the same bytes
        // even when equals differs.
        messageDigest.update(object.toString().getBytes(e_2.a));
    }

    @SuppressWarnings("EqualsWhichDoesntCheckParameterClass")
    @Override
    public boolean equals(Object o) {
        if (o instanceof ObjectKey) {
            ObjectKey other = (ObjectKey) o;
            return object.equals(other.object);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return object.hashCode();
    }

    @Override
    public String toString() {
        return "ObjectKey{" +
                "object=" + object +
                '}';
    }
}
