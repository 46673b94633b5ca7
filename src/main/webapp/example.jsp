<%@ page contentType="text/plain; charset=UTF-8" %><%-- VKPadFilterの後ろのページの例：解読された入力値を表示します。 --%><%= request.getParameter("pin") %>
