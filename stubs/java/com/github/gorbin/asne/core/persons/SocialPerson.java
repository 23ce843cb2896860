// Stand-in for the ASNE social sign-in library, which no registry serves in the form this app
// calls: the signed-in user's profile. The stand-in networks have no profile picture, so
// avatarURL stays null.
package com.github.gorbin.asne.core.persons;

public class SocialPerson {

    public String avatarURL;
}
