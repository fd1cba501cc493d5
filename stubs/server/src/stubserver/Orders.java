/*
 * The backend stand-in's endpoints for orders, timers, notifications and push tokens (JOBS.md 29 to 32, 37).
 */
package stubserver;

class Orders {
    static void register(StubServer server) {
    }
}
