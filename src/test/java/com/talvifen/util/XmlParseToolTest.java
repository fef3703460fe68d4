package com.talvifen.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.talvifen.model.UserInfo;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class XmlParseToolTest {

    private static final String LOGIN_REPLY = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><root><user>"
            + "<userid>u1</userid><userAccount>guard1</userAccount><userName>Guard One</userName>"
            + "<statu>1</statu><projectInfo>p1,Tower;p2,Mall</projectInfo>"
            + "<jobInfo>12,Guard:p1</jobInfo><roleCode>R1</roleCode><telephone>123</telephone>"
            + "<systemSetting>[]</systemSetting><currTime>%d</currTime></user>"
            + "<resultCode>1</resultCode></root>";

    @Test
    public void parseLoginResultReadsUserAndChecksClock() throws Exception {
        XmlParseTool tool = new XmlParseTool();
        List<UserInfo> users = new ArrayList<UserInfo>();
        String code = tool.parseLoginResult(stream(System.currentTimeMillis()), users);
        assertEquals("1", code);
        assertEquals(1, users.size());
        assertEquals("u1", users.get(0).getUserid());
        assertEquals("Guard One", users.get(0).getUserName());
        assertEquals(2, users.get(0).getProjects().size());
        assertEquals("12", users.get(0).getPositions().get(0).getPositionId());

        users.clear();
        assertEquals("75", tool.parseLoginResult(stream(System.currentTimeMillis() - 3600000L), users));
        assertEquals(0, users.size());
    }

    private static ByteArrayInputStream stream(long currTime) {
        return new ByteArrayInputStream(String.format(LOGIN_REPLY, currTime).getBytes(StandardCharsets.UTF_8));
    }
}
