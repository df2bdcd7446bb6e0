/*
 * Resolves schedule option groups and options by id and stores the chosen option of each group for
 * a transaction schedule as GlamTransactionScheduleOption rows. Every query and save goes through
 * the Session given to the constructor, which this class never opens, commits or closes, so
 * transaction control stays with the caller. The userId passed alongside it is stamped as
 * lastChangedBy on each row built here. validateAndCreate resolves all options, checks parent
 * links among them and only then saves, while createOrUpdate stores a single option without
 * checks.
 */
package com.elranix.glam.dao;

import com.elranix.glam.api.TransactionOption;
import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOptionGroup;
import com.elranix.glam.dbo.GlamTransactionSchedule;
import com.elranix.glam.dbo.GlamTransactionScheduleOption;
import com.elranix.glam.dbo.GlamTransactionScheduleOptionPK;
import com.elranix.glam.dbo.GlamTransactionSchedulePK;
import com.elranix.sog.logic.exception.GlamException;
import com.elranix.krest.dao.DaoBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.cursor.Tuple;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

public class ScheduleOptionDao extends DaoBase {

  private final String userId;
  private final Session session;

  public ScheduleOptionDao(final Session session, final String userId) {
    super();
    this.userId = userId;
    this.session = session;
  }

  /**
   * Criteria on GlamScheduleOption filtered by its optionid property, shared by the lookups below.
   */
  protected Criteria buildBaseCriteria(final Integer optionId) {
    return session.createCriteria(GlamScheduleOption.class).add(Expression.eq("optionid", optionId));
  }

  /**
   * Stores one option for the schedule. If either the group id or the option id does not resolve,
   * it returns without saving or reporting anything.
   */
  public void createOrUpdate(GlamTransactionSchedule glamTransactionSchedule, TransactionOption option) {
    final GlamScheduleOptionGroup glamScheduleOptionGroup = (GlamScheduleOptionGroup) session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.eq("groupId", option.getGroupId())).uniqueResult();
    if (glamScheduleOptionGroup == null) {
      return;
    }
    final GlamScheduleOption glamScheduleOption = (GlamScheduleOption) buildBaseCriteria(option.getOptionId()).uniqueResult();
    if (glamScheduleOption == null) {
      return;
    }

    final GlamTransactionScheduleOption glamTransactionScheduleOption = getGlamTransactionScheduleOption(glamTransactionSchedule, glamScheduleOptionGroup, glamScheduleOption);
    session.saveOrUpdate(glamTransactionScheduleOption);

  }

  /**
   * Works in three passes. It resolves each option and its group, skipping any that do not
   * resolve, then validates, then saves. Saving starts only after validation, so a GlamException
   * leaves nothing saved by this call.
   */
  public void validateAndCreate(GlamTransactionSchedule glamTransactionSchedule, List<TransactionOption> options) throws GlamException {
    final List<Tuple<GlamScheduleOptionGroup, GlamScheduleOption>> cached = new ArrayList<>();
    for (TransactionOption option : options) {
      final GlamScheduleOptionGroup glamScheduleOptionGroup = (GlamScheduleOptionGroup) session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.eq("groupId", option.getGroupId())).uniqueResult();
      if (glamScheduleOptionGroup == null) {
        continue;
      }
      final GlamScheduleOption glamScheduleOption = (GlamScheduleOption) buildBaseCriteria(option.getOptionId()).uniqueResult();
      if (glamScheduleOption == null) {
        continue;
      }
      cached.add(new Tuple(glamScheduleOptionGroup, glamScheduleOption));
    }
    for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> c : cached) {
      // An option needs its parent present only when its group has a dependent id and the option
      // has a parent id. The parent must be among the options resolved in this same call. For
      // example, option 7 with parent 3 passes only if option 3 is also in the list and resolves.
      if (c.getKey().getGroupDependentId() != null) {
        if (c.getValue().getOptionParentId() != null) {
          boolean found = false;
          for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> parent : cached) {
            if (c.getValue().getOptionParentId() == parent.getValue().getOptionId()) {
              found = true;
              break;
            }
          }
          if (!found) {
            throw new GlamException("Schedule options are incorrect", "INVALID_SCHEDULE_OPTIONS");
          }
        }
      }
    }

    for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> c : cached) {
      final GlamTransactionScheduleOption glamTransactionScheduleOption = getGlamTransactionScheduleOption(glamTransactionSchedule, c.getKey(), c.getValue());
      session.saveOrUpdate(glamTransactionScheduleOption);
    }
  }

  /**
   * The key combines the group id with the schedule's access point, user and transaction ids but
   * not the option id. A schedule therefore holds one row per group, and another option of the
   * same group targets the same key. The option id is stored as a plain field.
   */
  private GlamTransactionScheduleOption getGlamTransactionScheduleOption(GlamTransactionSchedule glamTransactionSchedule, GlamScheduleOptionGroup glamScheduleOptionGroup, GlamScheduleOption glamScheduleOption) {
    final GlamTransactionScheduleOptionPK pk = new GlamTransactionScheduleOptionPK(glamScheduleOptionGroup.getGroupId(), glamTransactionSchedule.getGlamTransactionSchedulePK().getAccessPointId(),
            glamTransactionSchedule.getGlamTransactionSchedulePK().getUserId(), glamTransactionSchedule.getGlamTransactionSchedulePK().getTransactionId());
    final GlamTransactionScheduleOption glamTransactionScheduleOption = new GlamTransactionScheduleOption(pk);
    glamTransactionScheduleOption.setLastChangedBy(userId);
    glamTransactionScheduleOption.setOptionId(glamScheduleOption.getOptionId());
    return glamTransactionScheduleOption;
  }

  public GlamScheduleOption findByOptionId(Integer optionId) {
    // The left join on glamScheduleOptionGroup still returns an option that has no group. Returns
    // null when no option matches.
    return (GlamScheduleOption) buildBaseCriteria(optionId).createCriteria("glamScheduleOptionGroup", Criteria.LEFT_JOIN).uniqueResult();
  }

  /**
   * Lists the options stored for one schedule, matching all three parts of its key, with left
   * joins to each option and to that option's group.
   */
  @SuppressWarnings("unchecked")
  public List<GlamTransactionScheduleOption> findScheduleOptions(GlamTransactionSchedulePK pk) {
    return session.createCriteria(GlamTransactionScheduleOption.class).add(Expression.eq("pk.transactionId", pk.getTransactionId())).add(Expression.eq("pk.accessPointId", pk.getAccessPointId())).add(Expression.eq("pk.userId", pk.getUserId()))
            .createCriteria("glamScheduleOption", Criteria.LEFT_JOIN)
            .createCriteria("glamScheduleOptionGroup", Criteria.LEFT_JOIN)
            .list();
  }

}
