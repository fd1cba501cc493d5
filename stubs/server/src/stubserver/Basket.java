/*
 * The backend stand-in's endpoints for the basket, coupons, deals and checkout (JOBS.md 23 to 28).
 */
package stubserver;

class Basket {
    static void register(StubServer server) {
    }
}
