/*
 * Callback that receives the UUID of an error.
 */
package ifs.fnd.log;

import java.util.UUID;

public interface ErrorListener {

    public void notify(UUID errorId);

}
