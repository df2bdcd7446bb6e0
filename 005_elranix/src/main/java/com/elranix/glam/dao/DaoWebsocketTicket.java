/*
 * Issues and redeems short-lived websocket tickets stored as database rows. requestTicket saves a
 * row holding a fresh token, the user id and an expiry time, and returns the token with that
 * expiry. confirmTicket looks the token up and deletes the row, so each ticket can be redeemed at
 * most once. Both methods do their work inside one DatabaseHandler transactOnce call on the
 * inherited session factory.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.TicketResponse;
import com.elranix.glam.dbo.GlamWebsocketTicket;
import com.elranix.glam.utils.DateUtils;
import com.elranix.krest.dao.Dao;
import com.elranix.sog.logic.exception.GlamException;

import java.util.Date;

import org.hibernate.SessionFactory;
import org.hibernate.criterion.Expression;

public class DaoWebsocketTicket extends Dao<GlamWebsocketTicket> {

    public DaoWebsocketTicket() {
        super();
    }

    /**
     * Sets the inherited sessionFactory field that both methods pass to DatabaseHandler.
     */
    public DaoWebsocketTicket(SessionFactory sessionFactory) {
        super();
        this.sessionFactory = sessionFactory;
    }

    public TicketResponse requestTicket(String userId, long expireSeconds) throws GlamException {
        TicketResponse ticket = DatabaseHandler.create(this.sessionFactory).transactOnce((s, tx) -> {

            long now = System.currentTimeMillis();
            // Expiry is in milliseconds: expireSeconds 60 gives now plus 60000.
            long expireIn = now + (expireSeconds * 1000);
            Date dateExpire = new Date(expireIn);

            GlamWebsocketTicket wsTicket = new GlamWebsocketTicket();
            wsTicket.setCreatedOn(new Date(now));
            wsTicket.setExpireOn(dateExpire);
            wsTicket.setRefreshToken(generateGUID());
            wsTicket.setUserId(userId);

            s.save(wsTicket);
            return new TicketResponse(wsTicket.getRefreshToken(), DateUtils.ConvertTime(dateExpire));

        });
        return ticket;
    }

    public boolean confirmTicket(String ticketToken) throws GlamException {
        Boolean confirmed = DatabaseHandler.create(this.sessionFactory).transactOnce((s, tx) -> {
            long now = System.currentTimeMillis();
            Date nowDate = new Date(now);

            GlamWebsocketTicket confirmTicket = (GlamWebsocketTicket) s.createCriteria(GlamWebsocketTicket.class)
                    .add((Expression.eq("refreshToken", ticketToken))).uniqueResult();
            if (confirmTicket == null) {
                return false;
            }

            // An expired ticket is removed as well, so it cannot be retried; an unknown token
            // returns false without changes.
            if (nowDate.after((confirmTicket.getExpireOn()))) {
                s.delete(confirmTicket);
                return false;
            }

            s.delete(confirmTicket);
            return true;
        });
        return confirmed;
    }
}
