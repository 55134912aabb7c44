/*
 * Keeps user accounts in memory, keyed by email, and mirrors them to users.json in the working
 * directory through Gson. The constructor loads the file once. register and changePassword each
 * rewrite the whole file after changing the map, while the login methods and lookups only read it.
 * Passwords are stored as pbkdf2$salt$hash strings: hashPassword builds them with a fresh random
 * salt, and passwordMatches splits a stored string and re-derives with the same salt to compare. A
 * second map from username to email is rebuilt at load and on each registration so users can sign
 * in by either name; that map is never written to the file.
 */
package model;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class UserManager {
    private static final String DATA_FILE = "users.json";
    private static final String HASH_PREFIX = "pbkdf2$"; // 存储的密码形如 pbkdf2$盐$散列值
    /**
     * Work factor for every derivation. Changing it makes existing hashes stop matching, because
     * the stored strings do not record the count.
     */
    private static final int HASH_ITERATIONS = 600000;
    private final Map<String, UserInfo> users = new HashMap<>();
    private final Map<String, String> usernameToEmail = new HashMap<>(); // 用户名到邮箱的映射
    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /**
     * 用户信息内部类
     */
    public static class UserInfo {
        private final String email;
        /**
         * Holds a pbkdf2$salt$hash string once loading finishes. Only right after Gson reads an
         * entry can it still hold plain text, which loadUsersFromFile replaces.
         */
        private String password; // 加盐散列后的密码
        private final Grade grade;
        private final String username;

        public UserInfo(String email, String password, Grade grade, String username) {
            this.email = email;
            this.password = password;
            this.grade = grade;
            this.username = username;
        }

        // Getters and Setters
        public String getEmail() {
            return email;
        }

        public String getPassword() {
            return password;
        }

        public void setPassword(String password) {
            this.password = password;
        }

        public Grade getGrade() {
            return grade;
        }

        public String getUsername() {
            return username;
        }
    }

    public UserManager() {
        loadUsersFromFile();
    }

    /**
     * 从JSON文件加载用户数据
     */
    private void loadUsersFromFile() {
        File file = new File(DATA_FILE);
        if (!file.exists()) {
            System.out.println("用户数据文件不存在，将创建新文件");
            return;
        }

        // Set when any entry needed hashing, so the file is rewritten once after the reader is
        // closed rather than once per user.
        boolean plainPasswords = false;
        try (Reader reader = new FileReader(file)) {
            Type type = new TypeToken<Map<String, UserInfo>>(){}.getType();
            // An empty file makes fromJson return null, which leaves both maps empty.
            Map<String, UserInfo> loadedUsers = gson.fromJson(reader, type);
            if (loadedUsers != null) {
                users.putAll(loadedUsers);
                
                // 构建用户名到邮箱的映射
                for (UserInfo userInfo : users.values()) {
                    // If two entries carry the same username, the one visited later in HashMap
                    // order keeps the mapping.
                    usernameToEmail.put(userInfo.getUsername(), userInfo.getEmail());
                    if (!userInfo.getPassword().startsWith(HASH_PREFIX)) { // 旧文件中的明文密码
                        userInfo.setPassword(hashPassword(userInfo.getPassword()));
                        plainPasswords = true;
                    }
                }
                
                System.out.println("成功加载 " + users.size() + " 个用户数据");
            }
        } catch (IOException e) {
            System.err.println("加载用户数据失败: " + e.getMessage());
            e.printStackTrace();
        }
        if (plainPasswords) {
            saveUsersToFile();
        }
    }

    /**
     * 用PBKDF2和随机盐散列密码
     */
    private static String hashPassword(String password) {
        // 16 random bytes give a 24-character Base64 salt. Base64's alphabet has no '$', so the
        // separators stay unambiguous.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        return HASH_PREFIX + Base64.getEncoder().encodeToString(salt) + "$" + derive(password, salt);
    }

    private static String derive(String password, byte[] salt) {
        try {
            // A 256-bit output is 32 bytes, which Base64 turns into 44 characters.
            PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt, HASH_ITERATIONS, 256);
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            return Base64.getEncoder().encodeToString(hash);
        } catch (GeneralSecurityException e) {
            // Only reached if the platform lacks PBKDF2WithHmacSHA256; callers then get an
            // unchecked exception instead of a false result.
            throw new IllegalStateException(e);
        }
    }

    /**
     * 检查密码是否与用户存储的散列值一致
     */
    private static boolean passwordMatches(UserInfo user, String password) {
        // Example: 'pbkdf2$<24 chars>$<44 chars>' splits into the prefix, the salt and the hash. A
        // correct password re-derived with that salt yields the identical 44 characters.
        String[] parts = user.getPassword().split("\\$");
        String hash = derive(password, Base64.getDecoder().decode(parts[1]));
        // isEqual compares the byte arrays in full rather than returning at the first mismatch.
        return MessageDigest.isEqual(hash.getBytes(), parts[2].getBytes());
    }

    /**
     * 保存用户数据到JSON文件
     */
    private void saveUsersToFile() {
        // FileWriter truncates the file and writes the full map each time. A failure is only
        // printed, so register and changePassword still return true.
        try (Writer writer = new FileWriter(DATA_FILE)) {
            gson.toJson(users, writer);
            System.out.println("用户数据已保存");
        } catch (IOException e) {
            System.err.println("保存用户数据失败: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * 注册新用户
     * @param email 邮箱
     * @param password 密码
     * @param grade 年级
     * @param username 用户名
     * @return 注册成功返回true，邮箱或用户名已存在返回false
     */
    public boolean register(String email, String password, Grade grade, String username) {
        // Both keys must be free, which keeps emails and usernames each unique across accounts.
        if (users.containsKey(email) || usernameToEmail.containsKey(username)) {
            return false;
        }
        users.put(email, new UserInfo(email, hashPassword(password), grade, username));
        usernameToEmail.put(username, email);
        saveUsersToFile();
        return true;
    }

    /**
     * 用户登录
     * @param email 邮箱
     * @param password 密码
     * @return 登录成功返回用户年级，失败返回null
     */
    public Grade login(String email, String password) {
        UserInfo user = users.get(email);
        if (user != null && passwordMatches(user, password)) {
            return user.getGrade();
        }
        return null;
    }

    /**
     * 用户登录（返回UserInfo）
     * @param email 邮箱
     * @param password 密码
     * @return 登录成功返回UserInfo，失败返回null
     */
    public UserInfo loginWithUserInfo(String email, String password) {
        UserInfo user = users.get(email);
        if (user != null && passwordMatches(user, password)) {
            return user;
        }
        return null;
    }

    /**
     * 使用邮箱或用户名登录
     * @param emailOrUsername 邮箱或用户名
     * @param password 密码
     * @return 登录成功返回UserInfo，失败返回null
     */
    public UserInfo loginWithEmailOrUsername(String emailOrUsername, String password) {
        // 首先尝试作为邮箱登录
        UserInfo user = users.get(emailOrUsername);
        
        // 如果没找到，尝试作为用户名登录
        if (user == null && usernameToEmail.containsKey(emailOrUsername)) {
            // The email lookup runs first, so a string that is one account's email and another
            // account's username signs in the email owner.
            String email = usernameToEmail.get(emailOrUsername);
            user = users.get(email);
        }
        
        // 验证密码
        if (user != null && passwordMatches(user, password)) {
            return user;
        }
        
        return null;
    }

    /**
     * 检查邮箱是否已注册
     * @param email 邮箱
     * @return 邮箱存在返回true，否则返回false
     */
    public boolean userExists(String email) {
        return users.containsKey(email);
    }

    /**
     * 检查用户名是否已存在
     * @param username 用户名
     * @return 用户名存在返回true，否则返回false
     */
    public boolean usernameExists(String username) {
        return usernameToEmail.containsKey(username);
    }

    /**
     * 修改用户密码
     * @param email 邮箱
     * @param oldPassword 原密码
     * @param newPassword 新密码
     * @return 修改成功返回true，失败返回false
     */
    public boolean changePassword(String email, String oldPassword, String newPassword) {
        UserInfo user = users.get(email);
        if (user != null && passwordMatches(user, oldPassword)) {
            // A fresh salt is drawn, so the stored string changes even when the new password
            // equals the old one.
            user.setPassword(hashPassword(newPassword));
            saveUsersToFile();
            return true;
        }
        return false;
    }

    /**
     * 获取用户信息
     * @param email 邮箱
     * @return 用户信息，不存在返回null
     */
    public UserInfo getUserInfo(String email) {
        // Returns the object held in the map, so setPassword on it changes memory but reaches the
        // file only on the next save.
        return users.get(email);
    }
}
