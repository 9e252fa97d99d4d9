package app.random;

import java.util.Random;
import java.util.concurrent.ThreadLocalRandom;

import za.k_2;

public final class ThreadLocalRandomProvider extends ab.a_2 {
    @Override
    public Random d() {
        // This generator belongs to the calling thread and is not meant to be handed to other
        // threads.
        ThreadLocalRandom current = ThreadLocalRandom.current();
        k_2.d(current, "current()");
        return current;
    }
}
