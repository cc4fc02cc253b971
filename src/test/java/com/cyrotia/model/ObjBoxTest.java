package com.cyrotia.model;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.cyrotia.model.ads.AdsAction;
import com.cyrotia.model.ads.AdsCampaign;
import com.cyrotia.model.ads.AdsNode;
import com.cyrotia.model.user.User;
import com.cyrotia.mtg.model.misc.UserCoupon;
import com.cyrotia.mtg.model.misc.UserVotes;
import com.cyrotia.mtg.model.mobile.contact.Contact;

import org.junit.Test;

import wifimodel.Provider2;
import wifimodel.WiTicket;

/**
 * The type names of synced objects: every class the sync reply handler reads (its typeByClass table)
 * must come back from the type it travels under, or the object is skipped on arrival.
 */
public class ObjBoxTest {

    @Test
    public void everySyncedClassComesBackFromItsType() {
        Class<?>[] synced = {User.class, SPoi.class, Destination.class, Business.class, Journal.class,
                Comment.class, Contact.class, NodeTree.class, UserVotes.class, WiTicket.class, Provider2.class,
                UserCoupon.class, AdsCampaign.class, AdsNode.class, AdsAction.class};
        for (Class<?> c : synced) {
            assertSame(c, ObjBox.classByType(ObjBox.typeByClass(c)));
        }
        assertNull(ObjBox.classByType("Unknown"));
    }
}
