/*
 * Builds a HolowaaServerImpl through its boolean constructor with true, then runs init with the
 * given options and LifeCycle.
 */
package org.mellenor.user.jmcclain.holowaa;

import com.sun.jini.start.LifeCycle;

class TransientHolowaaServerImpl extends HolowaaServerImpl 
{
    TransientHolowaaServerImpl(String[] configOptions,
                               LifeCycle lifeCycle) 
        throws Exception
    {
        super(true);
        init(configOptions, lifeCycle);
    }
}
