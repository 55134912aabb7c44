/*
 * Tests account storage in users.json in the working directory; each test starts from a deleted
 * file with one middle-grade account registered. The tests cover login by email or username and
 * reading accounts back through a fresh manager. They also cover refusal of wrong or unknown
 * credentials and of duplicate emails or usernames. Saved passwords must never appear in plain
 * text, including those from a file written in a plain-password format.
 */
package model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class UserManagerTest {
    private UserManager users;

    @BeforeEach
    void setUp() throws Exception {
        Files.deleteIfExists(Path.of("users.json"));
        users = new UserManager();
        assertTrue(users.register("anna@qq.com", "Abc123", Grade.middle, "anna"));
    }

    @Test
    void logsInByEmailOrUsernameAndReadsTheUserBack() {
        assertEquals("anna", users.loginWithEmailOrUsername("anna@qq.com", "Abc123").getUsername());
        assertEquals("anna@qq.com", users.loginWithEmailOrUsername("anna", "Abc123").getEmail());

        // A new manager has only the file to go by, so this checks that the account and its grade
        // were persisted.
        UserManager.UserInfo reread = new UserManager().loginWithEmailOrUsername("anna", "Abc123");
        assertEquals("anna@qq.com", reread.getEmail());
        assertEquals(Grade.middle, reread.getGrade());
    }

    @Test
    void refusesWrongPasswordsUnknownAccountsAndTakenNames() {
        assertNull(users.loginWithEmailOrUsername("anna@qq.com", "Abc124"));
        // Only the case of the first letter differs, so the password comparison is case-sensitive.
        assertNull(users.loginWithEmailOrUsername("anna", "abc123"));
        assertNull(users.loginWithEmailOrUsername("bob@qq.com", "Abc123"));

        assertFalse(users.register("anna@qq.com", "Xyz789", Grade.high, "other"));
        assertFalse(users.register("other@qq.com", "Xyz789", Grade.high, "anna"));
        // The refused registration must leave no trace in the file either.
        assertFalse(new UserManager().userExists("other@qq.com"));
    }

    @Test
    void savesSaltedHashesOnlyAndHashesPlainPasswordsOfAnOldFile() throws Exception {
        assertTrue(users.changePassword("anna@qq.com", "Abc123", "Xyz789"));
        String saved = Files.readString(Path.of("users.json"));
        assertFalse(saved.contains("Abc123") || saved.contains("Xyz789"));
        assertEquals("anna", new UserManager().loginWithEmailOrUsername("anna", "Xyz789").getUsername());

        Files.writeString(Path.of("users.json"), "{\"bob@qq.com\": {\"email\": \"bob@qq.com\", "
                + "\"password\": \"Bob123\", \"grade\": \"primary\", \"username\": \"bob\"}}");
        assertEquals("bob", new UserManager().loginWithEmailOrUsername("bob", "Bob123").getUsername());
        // Loading the plain-password file and logging in leaves the file without that plain
        // password.
        assertFalse(Files.readString(Path.of("users.json")).contains("Bob123"));
    }
}
