/*
 * Builds the fixed help content: each section pairs a question title with its answer paragraphs,
 * and getSections gathers them in display order for the adapter. All text is hard-coded and
 * nothing is cached, so each call constructs fresh objects.
 */
package com.BriviRa;

import java.util.Arrays;
import java.util.List;

/**
 * This class represents the app data.
 * This is where the data is discovered and arranged for presentation.
 */

public class HelpData {

    /**
     * Gets list of faq sections.
     */
    public static List<HelpSection> getSections() {
        // The order here is the on-screen order. Each call creates new HelpSection objects, and
        // HelpSection numbers its instances from a static counter. If no other sections exist, the
        // first call yields positions 0 to 5 and a second call yields 6 to 11, so sections from
        // different calls never compare equal. The list from Arrays.asList is fixed-size, so add
        // or remove throws UnsupportedOperationException.
        return Arrays.asList(
                usernameSection(),
                passwordSection(),
                facebookSection(),
                phoneSection(),
                loginSection(),
                helpSection()
        );
    }
    /**
     * Creates an username section.
     */
    public static HelpSection usernameSection() {
        // The first argument becomes the group title shown in the question row; the list supplies
        // the rows revealed on expand.
        return new HelpSection("Forgot Instagram username?", usernameItems());
    }
    public static List<HelpParagraph> usernameItems() {
        // A single paragraph means the section expands to one answer row; each embedded "\n\n"
        // shows as a blank line in the text view.
        return Arrays.asList(
                new HelpParagraph("You can find your username from Edit Profile in your Instagram app.\nHint: Username contains all " +
                        "small letters without white spaces. Do not get confused with username and Full Name.\n\n Or you can use your " +
                        "email-id linked to your Instagram account instead of username.")
        );
    }
    /**
     * Creates an password section.
     */
    public static HelpSection passwordSection() {
        return new HelpSection("Forgot Instagram Password?", passwordItems());
    }
    public static List<HelpParagraph> passwordItems() {
        // The reset address sits at the end after a blank line, so it stands apart from the prose
        // above it.
        return Arrays.asList(
                new HelpParagraph("Please get help from Instagram website to retrieve your password.\n\nYou can click on below link to " +
                        "reset your password through your Instagram username or email-id linked to your Instagram account.\n\n" +
                        "https://www.instagram.com/accounts/password/reset/")
        );
    }
    /**
     * Creates a login section.
     */
    public static HelpSection loginSection() {
        return new HelpSection("Password is correct but login not working?", loginItems());
    }
    public static List<HelpParagraph> loginItems() {
        return Arrays.asList(
                new HelpParagraph("It is possible you are entering wrong username and right password.\n\nPlease check your username" +
                        "(not Full Name) and try again.Your username be like abc_xyz(Small alphabetic characters without spaces).\n\nIf " +
                        "you are sure about both, You can verify by logging in with Instagram Mobile Website and then try into our app. " +
                        "Click link below.\n\n" +
                        "https://www.instagram.com/accounts/login/")
        );
    }
    /**
     * Creates an facebook section.
     */
    public static HelpSection facebookSection() {
        return new HelpSection("Login Instagram linked with Facebook?", facebookItems());
    }
    public static List<HelpParagraph> facebookItems() {
        // Both steps are kept in one paragraph, so they expand as a single row rather than as one
        // row per step.
        return Arrays.asList(
                new HelpParagraph("Step1: You can find your Instagram username or emailId from Edit Profile in your Instagram App.\nHint: " +
                        "Username contains all small letters without white spaces. Do not get confused with username and Full Name.\n\n" +
                        "Step 2: If you don't remember Instagram password then click below link to reset your password.\n\n" +
                        "https://www.instagram.com/accounts/password/reset/\n\n" +
                        "After successfully reset your Instagram password, Enter your username/email & your new password.")
        );
    }
    /**
     * Creates an phone number section.
     */
    public static HelpSection phoneSection() {
        return new HelpSection("Login Instagram with my phone number?", phoneItems());
    }
    public static List<HelpParagraph> phoneItems() {
        return Arrays.asList(
                new HelpParagraph("No, you have to use your Instagram username or email-id linked to your Instagram account.\n\nYou can find " +
                        "your username from your profile in your Instagram app."));
    }
    /**
     * Creates an Need more help section.
     */
    public static HelpSection helpSection() {
        return new HelpSection("Need more help?", helpItems());
    }
    public static List<HelpParagraph> helpItems() {
        // Adding more paragraphs to any of these lists adds more child rows under that question,
        // one AnswerViewHolder each.
        return Arrays.asList(
                new HelpParagraph("contact us: support@mail.example")
        );
    }
}
