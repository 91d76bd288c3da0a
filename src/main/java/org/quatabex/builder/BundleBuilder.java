package org.quatabex.builder;

import android.os.Bundle;

public abstract class BundleBuilder<B extends BundleBuilder<B, T>, T> extends BaseBuilder {

    protected Bundle extras = new Bundle();


    public B putLong(String name, long value) {
        extras.putLong(name, value);
        // Cast holds only when subclasses pass their own type as B.
        return (B) this;
    }

}
