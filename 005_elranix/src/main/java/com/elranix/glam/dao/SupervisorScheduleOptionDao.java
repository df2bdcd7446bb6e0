package com.elranix.glam.dao;

import com.elranix.glam.api.TransactionOption;
import com.elranix.glam.dbo.GlamScheduleOption;
import com.elranix.glam.dbo.GlamScheduleOptionGroup;
import com.elranix.glam.dbo.GlamSupervisorSchedule;
import com.elranix.glam.dbo.GlamSupervisorScheduleOption;
import com.elranix.glam.dbo.GlamSupervisorScheduleOptionPK;
import com.elranix.krest.dao.DaoBase;

import java.util.ArrayList;
import java.util.List;

import org.apache.directory.api.ldap.model.cursor.Tuple;
import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

/**
 * DAO for dealing with GLAM ScheduleOptions associated GlamSupervisorSchedule
 *
 */
public class SupervisorScheduleOptionDao extends DaoBase
{
    private final String userId;
    private final Session session;

    /**
     * Constructor for SupervisorScheduleOptionDao
     * @param userId User id to be associated with persistence
     * @param session Session from which all dao calls will be performed
     */
    public SupervisorScheduleOptionDao(Session session, String userId)
    {
        this.userId = userId;
        this.session = session;
    }

    /**
     * Builds a basic criterion that builds criteria around optionId
     * @param optionId Value of optionId
     * @return Criteria with subCriteria for optionId set and ready
     */
    protected Criteria buildBaseCriteria(Integer optionId)
    {
        return session.createCriteria(GlamScheduleOption.class).add(Expression.eq("optionid", optionId));
    }

    /**
     * Creates or updates a TransactionScheduleOption
     * @param glamSupSched Created or found Supervisor GlamSupervisorSchedule
     * @param option TransactionOption to be used
     */
    public void createOrUpdate(
            GlamSupervisorSchedule glamSupSched,
            TransactionOption option)
    {
        // Both the group and the option must exist; if either is missing nothing is written and
        // the call returns quietly.
        GlamScheduleOptionGroup glamScheduleOptionGroup
                = (GlamScheduleOptionGroup)session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.eq("groupId", option.getGroupId())).uniqueResult();
        if (glamScheduleOptionGroup == null)
        {
            return;
        }
        GlamScheduleOption glamScheduleOption
                = (GlamScheduleOption)buildBaseCriteria(option.getOptionId()).uniqueResult();
        if (glamScheduleOption == null)
        {
            return;
        }
        GlamSupervisorScheduleOption glamTransactionScheduleOption
                = getGlamTransactionScheduleOption(
                glamSupSched,
                glamScheduleOptionGroup,
                glamScheduleOption);
        // The row key is group ID plus schedule ID, so a second option from the same group
        // replaces the earlier one instead of adding a row.
        session.saveOrUpdate(glamTransactionScheduleOption);
    }

    /**
     * Validates and creates or updates a TransactionScheduleOption
     * @param glamSupSched Created or found Supervisor GlamSupervisorSchedule
     * @param options TransactionOption to be used
     * @return optionId whose parent option was not supplied. Will return null if all is ok.
     */
    public Integer validateAndCreate(
            GlamSupervisorSchedule glamSupSched,
            List<TransactionOption> options)
    {
        List<Tuple<GlamScheduleOptionGroup, GlamScheduleOption>> cached = new ArrayList<>();
        // First pass resolves each option to its stored group and option; entries with an unknown
        // group or option are dropped and never reported.
        for (TransactionOption option : options)
        {
            GlamScheduleOptionGroup glamScheduleOptionGroup
                    = (GlamScheduleOptionGroup)session.createCriteria(GlamScheduleOptionGroup.class).add(Expression.
                    eq("groupId", option.getGroupId())).uniqueResult();
            if (glamScheduleOptionGroup == null)
            {
                continue;
            }
            GlamScheduleOption glamScheduleOption
                    = (GlamScheduleOption)buildBaseCriteria(option.getOptionId()).uniqueResult();
            if (glamScheduleOption == null)
            {
                continue;
            }
            cached.add(new Tuple<>(glamScheduleOptionGroup, glamScheduleOption));
        }
        // Second pass checks dependencies only among the resolved entries. For example, if option
        // 7 has parent 3 and its group has a dependent ID, then 7 is returned unless option 3 was
        // also supplied and resolved.
        for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> c : cached)
        {
            if (c.getKey().getGroupDependentId() != null &&
                    c.getValue().getOptionParentId() != null)
            {
                boolean found = false;
                for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> parent : cached)
                {
                    // intValue() compares by value; comparing the Integer objects with == would
                    // compare references for larger numbers.
                    if (c.getValue().getOptionParentId().intValue() == parent.getValue().getOptionId())
                    {
                        found = true;
                        break;
                    }
                }
                if (!found)
                {
                    // Depended option does not exist
                    return c.getValue().getOptionId();
                }
            }
        }
        // Saving happens only after every dependency passed, so a failed check leaves the
        // schedule's options untouched.
        for (Tuple<GlamScheduleOptionGroup, GlamScheduleOption> c : cached)
        {
            GlamSupervisorScheduleOption glamTransactionScheduleOption
                    = getGlamTransactionScheduleOption(
                    glamSupSched,
                    c.getKey(),
                    c.getValue());
            session.saveOrUpdate(glamTransactionScheduleOption);
        }
        return null;
    }

    /**
     * Creates TransactionScheduleOption POJO
     * @param glamSupSched GlamSupervisorSchedule on which this option was selected
     * @param glamScheduleOptionGroup Group associated with the selected option
     * @param glamScheduleOption Item that was selected
     * @return Created update-able TransactionScheduleOption
     */
    private GlamSupervisorScheduleOption getGlamTransactionScheduleOption(
            GlamSupervisorSchedule glamSupSched,
            GlamScheduleOptionGroup glamScheduleOptionGroup,
            GlamScheduleOption glamScheduleOption)
    {
        GlamSupervisorScheduleOptionPK pk = new GlamSupervisorScheduleOptionPK(glamScheduleOptionGroup.getGroupId(),
                glamSupSched.getSupervisorScheduleId());
        GlamSupervisorScheduleOption glamSupervisorScheduleOption = new GlamSupervisorScheduleOption(pk);
        glamSupervisorScheduleOption.setLastChangedBy(userId);
        glamSupervisorScheduleOption.setOptionId(glamScheduleOption.getOptionId());
        return glamSupervisorScheduleOption;
    }

    /**
     * Finds a ScheduleOption, with its group, that matches a given optionId.
     * @param optionId Option to search on
     * @return GlamScheduleOption
     */
    public GlamScheduleOption findByOptionId(Integer optionId)
    {
        // The value 1 asks for the group to be joined and fetched with the option.
        return (GlamScheduleOption)buildBaseCriteria(optionId).createCriteria("glamScheduleOptionGroup", 1).
                uniqueResult();
    }

    /**
     * Finds all Schedules Options for an supervisorSchduleId
     * @param supervisorScheduleId Id of the supervisor schedule to be searched
     * @return List of options attached the supervisorSchedule. Could be an empty list.
     */
    public List<GlamSupervisorScheduleOption> findScheduleOptions(Integer supervisorScheduleId)
    {
        return session.createCriteria(GlamSupervisorScheduleOption.class)
                .add(Expression.eq("pk.supervisorScheduleId", supervisorScheduleId))
                .createCriteria("glamScheduleOption", 1).createCriteria("glamScheduleOptionGroup", 1).list();
    }
}
