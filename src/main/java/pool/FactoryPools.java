/*
 * Builds object pools that make a new object with a Factory when the backing pool is empty, and
 * that pass each released object through a Resetter before storing it. boundedPool and listPool
 * both wrap an androidx SynchronizedPool of the given size in FactoryPooledPool. boundedPool uses
 * a resetter that does nothing, while listPool empties each list on release. Poolable objects get
 * their pool state flagged as recycled on release and unflagged on acquire.
 */
package pool;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public abstract class FactoryPools {
    /**
     * Shared resetter that leaves objects untouched, for pools whose objects need no cleanup.
     */
    private static final Resetter NOOP_RESETTER = new Resetter() {
        @Override
        public void reset(Object obj) {
        }
    };

    public static androidx.core.util.Pools.Pool boundedPool(int maxSize, Factory factory) {
        return createPool(new androidx.core.util.Pools.SynchronizedPool(maxSize), factory);
    }

    /**
     * Each released list is cleared before it is stored, so an acquired list is empty whether it
     * is new or reused.
     */
    public static androidx.core.util.Pools.Pool listPool(int maxSize) {
        return createFactoryPool(new androidx.core.util.Pools.SynchronizedPool(maxSize), new Factory() {
            public List create() {
                return new ArrayList();
            }
        }, new Resetter() {
            public void clearList(List list) {
                list.clear();
            }

            public void reset(Object object) {
                clearList((List) object);
            }
        });
    }

    public static androidx.core.util.Pools.Pool listPool() {
        // Holds at most 20 released lists.
        return listPool(20);
    }

    private static androidx.core.util.Pools.Pool createPool(androidx.core.util.Pools.Pool pool, Factory factory) {
        return createFactoryPool(pool, factory, getNoOpResetter());
    }

    private static androidx.core.util.Pools.Pool createFactoryPool(androidx.core.util.Pools.Pool pool, Factory factory, Resetter resetter) {
        return new FactoryPooledPool(pool, factory, resetter);
    }

    private static Resetter getNoOpResetter() {
        return NOOP_RESETTER;
    }

    public interface Factory {
        Object create();
    }

    public interface Resetter {
        void reset(Object obj);
    }

    private static final class FactoryPooledPool implements androidx.core.util.Pools.Pool {
        private final Factory factory;
        private final androidx.core.util.Pools.Pool pool;
        private final Resetter resetter;

        FactoryPooledPool(androidx.core.util.Pools.Pool pool, Factory factory, Resetter resetter) {
            this.pool = pool;
            this.factory = factory;
            this.resetter = resetter;
        }

        /**
         * Checks the backing pool first, and only asks the factory for a new object when it gets
         * null back, which means nothing is stored; creation is logged at verbose level.
         */
        public Object acquire() {
            Object obj = this.pool.acquire();
            if (obj == null) {
                obj = this.factory.create();
                if (Log.isLoggable("FactoryPools", 2)) {
                    Log.v("FactoryPools", "Created new " + obj.getClass());
                }
            }
            if (obj instanceof Poolable) {
                ((Poolable) obj).getPoolState().setRecycled(false);
            }
            return obj;
        }

        /**
         * Resets the object before offering it back and returns the backing pool's answer, which
         * is false when the pool is already full and the object is not kept.
         */
        public boolean release(Object obj) {
            if (obj instanceof Poolable) {
                ((Poolable) obj).getPoolState().setRecycled(true);
            }
            this.resetter.reset(obj);
            return this.pool.release(obj);
        }
    }

    public interface Poolable {
        PoolState getPoolState();
    }
}
