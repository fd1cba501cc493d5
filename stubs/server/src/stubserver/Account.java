/*
 * The backend stand-in's endpoints for sign-in, sign-up, OTP, profile and settings (JOBS.md 15 to 22).
 */
package stubserver;

class Account {
    static void register(StubServer server) {
    }
}
