/*
 * Static helpers for value-type boilerplate: fixed-arity hash overloads that fold fields with
 * multiplier 31, describe, which renders fields as a bracketed list, and close, which releases
 * AutoCloseable values or shuts down executors. Each hash overload fixes its argument types and
 * order, so callers must always pass fields in one order. Primitives use their wrapper hash, and
 * null objects count as 0. close hands executors to shutdownAndAwait and anything else to
 * rejectUnsupported.
 */
package com.talnotia.skazka.update;

import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

public final class UpdateUtil {
    private UpdateUtil() { }

    /** Combines field hashes with the multiplier 31, in field order, as record hash codes do. */
    public static int hash(int firstValue, int secondValue, long thirdValue, long fourthValue,
                    Object fifthValue, Object sixthValue, Object seventhValue, Object eighthValue,
                    Object ninthValue) {
        // The first int is used as the seed directly, so hash(1, 2, ...) starts at 31 × 1 + 2 =
        // 33. All arithmetic wraps silently on int overflow.
        int result = 31 * firstValue + secondValue;
        // Long.hashCode folds the high and low 32 bits by XOR, so 5L gives 5 and -1L gives 0.
        result = 31 * result + Long.hashCode(thirdValue);
        result = 31 * result + Long.hashCode(fourthValue);
        result = 31 * result + Objects.hashCode(fifthValue);
        result = 31 * result + Objects.hashCode(sixthValue);
        result = 31 * result + Objects.hashCode(seventhValue);
        result = 31 * result + Objects.hashCode(eighthValue);
        return 31 * result + Objects.hashCode(ninthValue);
    }

    public static int hash(long firstValue, long secondValue, long thirdValue, Object fourthValue,
                    Object fifthValue, Object sixthValue) {
        // This is the nested form of the same fold: each level multiplies the running value by 31
        // before adding the next field's hash.
        return 31 * (31 * (31 * (31 * (31 * Long.hashCode(firstValue)
                + Long.hashCode(secondValue)) + Long.hashCode(thirdValue))
                + Objects.hashCode(fourthValue))
                + Objects.hashCode(fifthValue))
                + Objects.hashCode(sixthValue);
    }

    public static int hash(long firstValue, Object secondValue, Object thirdValue, Object fourthValue,
                    Object fifthValue) {
        return 31 * (31 * (31 * (31 * Long.hashCode(firstValue)
                + Objects.hashCode(secondValue)) + Objects.hashCode(thirdValue))
                + Objects.hashCode(fourthValue)) + Objects.hashCode(fifthValue);
    }

    public static int hash(long firstValue, Object secondValue, Object thirdValue, Object fourthValue,
                    Object fifthValue, Object sixthValue) {
        return 31 * (31 * (31 * (31 * (31 * Long.hashCode(firstValue)
                + Objects.hashCode(secondValue)) + Objects.hashCode(thirdValue))
                + Objects.hashCode(fourthValue)) + Objects.hashCode(fifthValue))
                + Objects.hashCode(sixthValue);
    }

    public static int hash(Object firstValue, Object secondValue) {
        // A null first value with a second value hashing to 5 gives 31 × 0 + 5 = 5.
        return 31 * Objects.hashCode(firstValue) + Objects.hashCode(secondValue);
    }

    public static int hash(Object firstValue, Object secondValue, Object thirdValue, Object fourthValue) {
        return 31 * (31 * (31 * Objects.hashCode(firstValue) + Objects.hashCode(secondValue))
                + Objects.hashCode(thirdValue)) + Objects.hashCode(fourthValue);
    }

    public static int hash(boolean firstValue, Object secondValue, Object thirdValue, Object fourthValue) {
        // Boolean.hashCode is 1231 for true and 1237 for false, so true followed by null gives 31
        // × 1231 = 38,161.
        int result = 31 * Boolean.hashCode(firstValue) + Objects.hashCode(secondValue);
        return 31 * (31 * result + Objects.hashCode(thirdValue)) + Objects.hashCode(fourthValue);
    }

    public static int hash(boolean firstValue, Object secondValue, Object thirdValue, Object fourthValue,
                    Object fifthValue, Object sixthValue, Object seventhValue, Object eighthValue,
                    Object ninthValue, Object tenthValue, Object eleventhValue) {
        int result = 31 * Boolean.hashCode(firstValue) + Objects.hashCode(secondValue);
        result = 31 * result + Objects.hashCode(thirdValue);
        result = 31 * result + Objects.hashCode(fourthValue);
        result = 31 * result + Objects.hashCode(fifthValue);
        result = 31 * result + Objects.hashCode(sixthValue);
        result = 31 * result + Objects.hashCode(seventhValue);
        result = 31 * result + Objects.hashCode(eighthValue);
        result = 31 * result + Objects.hashCode(ninthValue);
        result = 31 * result + Objects.hashCode(tenthValue);
        return 31 * result + Objects.hashCode(eleventhValue);
    }

    public static int hash(boolean firstValue, boolean secondValue, int thirdValue, int fourthValue,
                    int fifthValue, int sixthValue, int seventhValue, Object eighthValue,
                    Object ninthValue, Object tenthValue) {
        // Ints are added as they are, since an int's hash is its own value.
        int result = 31 * Boolean.hashCode(firstValue) + Boolean.hashCode(secondValue);
        result = 31 * result + thirdValue;
        result = 31 * result + fourthValue;
        result = 31 * result + fifthValue;
        result = 31 * result + sixthValue;
        result = 31 * result + seventhValue;
        result = 31 * result + Objects.hashCode(eighthValue);
        result = 31 * result + Objects.hashCode(ninthValue);
        return 31 * result + Objects.hashCode(tenthValue);
    }

    /** Formats record fields as TypeName[name=value, ...]. */
    public static String describe(Object[] fields, Class<?> recordType, String fieldNames) {
        // Field names come as one semicolon-separated string, and an empty string yields no fields
        // and output such as Type[].
        String[] names = fieldNames.isEmpty() ? new String[0] : fieldNames.split(";");
        StringBuilder result = new StringBuilder().append(recordType.getSimpleName()).append('[');
        for (int index = 0; index < names.length; index++) {
            if (index != 0) result.append(", ");
            // fields needs at least as many entries as there are names, or indexing throws, and
            // extra entries are ignored. For example, names x;y with fields {3, "a"} on type Point
            // give Point[x=3, y=a].
            result.append(names[index]).append('=').append(fields[index]);
        }
        return result.append(']').toString();
    }

    /** Closes AutoCloseable values and shuts down ExecutorService values, waiting for termination. */
    public static void close(Object closeable) throws Exception {
        // AutoCloseable is tested first, so an executor that is also AutoCloseable goes through
        // its own close. Null matches neither branch and is rejected.
        if (closeable instanceof AutoCloseable) {
            ((AutoCloseable) closeable).close();
        } else if (closeable instanceof ExecutorService) {
            shutdownAndAwait((ExecutorService) closeable);
        } else {
            rejectUnsupported(closeable);
        }
    }

    public static void shutdownAndAwait(ExecutorService executor) {
        // The shared common pool is never shut down.
        if (executor == ForkJoinPool.commonPool() || executor.isTerminated()) return;
        // shutdown stops new submissions but lets queued and running tasks finish.
        executor.shutdown();
        boolean interrupted = false;
        boolean terminated = false;
        while (!terminated) {
            try {
                // Waits in one-day slices and loops until termination, so this call blocks for as
                // long as tasks keep running.
                terminated = executor.awaitTermination(1L, TimeUnit.DAYS);
            } catch (InterruptedException ignored) {
                // Only the first interrupt escalates to shutdownNow, which interrupts running
                // tasks. Later interrupts are absorbed and waiting continues.
                if (!interrupted) {
                    interrupted = true;
                    executor.shutdownNow();
                }
            }
        }
        // Restores the interrupt status that the catch consumed, so the caller still sees it.
        if (interrupted) Thread.currentThread().interrupt();
    }

    public static void rejectUnsupported(Object unusedCloseable) {
        // Always throws, whatever the argument, and close uses it for values it cannot release.
        throw new IllegalArgumentException();
    }
}
