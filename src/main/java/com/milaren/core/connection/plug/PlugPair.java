package com.milaren.core.connection.plug;

import com.milaren.util.Pair;

/**
 * Represent a pair of {@link Plug}.
 * @see Plug#propose(Plug)
 */
public class PlugPair extends Pair<Plug, Plug> {

    /**
     * Creates a new plug pair from the supplied plugs.
     *
     * @param first    the first plug in the pair.
     * @param second   the second plug in the pair.
     */
    public PlugPair(Plug first, Plug second)
    {
        // The plugs are stored in the given order; nothing here checks that they fit.
        super(first, second);
    }
}
