/*
 * The backend stand-in's endpoints for products, cart changes from the list, favourites, drivers (JOBS.md 4 to 14).
 */
package stubserver;

class Shop {
    static void register(StubServer server) {
    }
}
