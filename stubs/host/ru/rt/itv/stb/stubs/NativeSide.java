package ru.rt.itv.stb.stubs;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/**
 * Stand-in for the native Qt program, which can't run here: the shadows beside this class take
 * each call that the Java side makes to a native method, and this class records and logs it as
 * name(arguments), for tests and runs to read.
 */
public final class NativeSide {
    /**
     * This class never clears it; calls accumulate.
     */
    public static final List<String> calls = new CopyOnWriteArrayList<>();

    private NativeSide() {}

    static void record(String name, Object... args) {
        String call = name + Arrays.stream(args).map(String::valueOf)
                .collect(Collectors.joining(", ", "(", ")"));
        android.util.Log.i("NativeSide", call);
        calls.add(call);
    }
}
