package com.ixravio.ion.security;

/**
 * Base of Ion's own lock and unlock screens. The authentication manager leaves these screens
 * uncovered and lets them finish themselves once the authentication state is settled.
 */
public abstract class IonPlatformActivity extends IonAuthnActivity {
}
