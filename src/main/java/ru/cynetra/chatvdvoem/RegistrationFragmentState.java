/*
 * Lists the screen states that RegistrationFragment.setUiState switches between.
 */
package ru.cynetra.chatvdvoem;

enum RegistrationFragmentState {
	NO_CONNECTION, REGISTRATION, REGISTRATION_FAILED, LOGIN, LOGIN_ERROR, LOGIN_ERROR_BANNED, ENTER_CODE, INVALID_CODE, CODE_WAS_RESENT, CODER_RESEND_FAILED, RESTORE_LAST_STATE
}
