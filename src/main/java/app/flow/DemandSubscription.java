/*
 * Declares one method, request, which takes a long count.
 */
package app.flow;

public interface DemandSubscription {
    void request(long count);
}
