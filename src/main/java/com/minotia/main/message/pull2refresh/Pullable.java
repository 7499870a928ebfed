/*
 * Two queries telling whether the view may currently be pulled down or up.
 */
package com.minotia.main.message.pull2refresh;

public interface Pullable {
    boolean canPullDown();

    boolean canPullUp();
}
