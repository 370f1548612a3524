/*
 * Supplies local users for the SSO library's user sync. getLocalUsers fetches users through the
 * UserDAO. transform turns each User into a LocalUser, resolving its department ids to full names
 * through the DepartDAO.
 */
package com.miretec.demo.oauth.support;

import com.miretec.demo.dao.DepartDAO;
import com.miretec.demo.dao.UserDAO;
import com.miretec.demo.entity.Depart;
import com.miretec.demo.entity.User;
import com.miretec.framework.utils.DataUtils;
import com.miretec.oauth.configuration.sync.user.AbstractUserProvider;
import com.miretec.oauth.domain.raw.LocalUser;

import java.util.ArrayList;
import java.util.List;

public class OAuthUserProvider extends AbstractUserProvider<User> {

    private final UserDAO userDAO;

    private final DepartDAO departDAO;

    @Override
    protected LocalUser transform(User domain) {
        final List<String> departNames = new ArrayList<>();
        // Ids with no matching department are skipped, so for ids [3, 9] where only 3 exists,
        // organization holds one name.
        if(DataUtils.isNotEmpty(domain.getDepartIds())){
            for(Long departId : domain.getDepartIds()){
                final Depart depart = departDAO.selectById(departId);
                if(null != depart){
                    departNames.add(depart.getFullName());
                }
            }
        }
        // outerId is the user id as a string; OAuthClientConfig's converter parses it back with
        // Long.valueOf to reload the user.
        return LocalUser.builder()
                .outerId(String.valueOf(domain.getId()))
                .username(domain.getUsername())
                .organization(departNames)
                .phone(domain.getPhone())
                .comment(domain.getSign())
                .build();
    }

    @Override
    protected List<User> getLocalUsers() {
        // The filter is a freshly created User with no fields set by this code.
        return userDAO.selectByFilter(User.create());
    }

    public OAuthUserProvider(final UserDAO userDAO, final DepartDAO departDAO){
        this.userDAO = userDAO;
        this.departDAO = departDAO;
    }
}
