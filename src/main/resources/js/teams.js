// The team view's members, links and working days tabs: on page load each tab's table is filled with
// the team's data from the plug-in's REST resources (data-rest, data-team on the table).
(function () {
    function get(url) {
        return fetch(url, {headers: {Accept: 'application/json'}}).then(function (response) { return response.json(); });
    }

    // A row of text cells (or elements); the first cell links to href when given.
    function row(table, cells, href) {
        var tr = table.insertRow();
        cells.forEach(function (cell, i) {
            var td = tr.insertCell();
            if (i === 0 && href) {
                var a = td.appendChild(document.createElement('a'));
                a.href = href;
                a.textContent = cell;
            } else if (cell instanceof Node) {
                td.appendChild(cell);
            } else {
                td.textContent = cell == null ? '' : cell;
            }
        });
        return tr;
    }

    function select(options, selected) {
        var select = document.createElement('select');
        options.forEach(function (o) { select.add(new Option(o.name, o.id, false, o.id === selected)); });
        return select;
    }

    function members(table, rest) {
        var path = rest + 'team/' + table.dataset.team + '/member';
        Promise.all([get(path + '?type=USER'), get(path + '?type=GROUP')]).then(function (lists) {
            lists[0].concat(lists[1]).forEach(function (m) {
                var query = new URLSearchParams(location.search);
                query.set('memberId', m.member.teamMemberId);
                var tr = row(table, [m.member.displayname, m.member.type, '', '', ''], '?' + query);
                // A group's membership is not in the list: it is read from the member's memberships.
                (m.membership ? Promise.resolve([m.membership]) : get(path + '/' + m.member.teamMemberId + '/membership')).then(function (all) {
                    var s = all.filter(function (s) { return s.status === 'active'; })[0] || all[0];
                    if (s) {
                        tr.cells[2].textContent = s.role.name;
                        tr.cells[3].textContent = s.availability + ' %';
                        tr.cells[4].textContent = (s.dateFrom || '') + ' – ' + (s.dateTo || '');
                    }
                });
            });
        });
    }

    function links(table, rest) {
        get(rest + 'team/' + table.dataset.team + '/link').then(function (links) {
            links.forEach(function (link) { row(table, [link.scopeType, link.scope]); });
        });
    }

    // With data-move (an administrator of the plug-in) each member's schemes are pickers and a
    // button moves the member to the chosen ones.
    function workingDays(table, rest) {
        var move = table.dataset.move;
        Promise.all([get(rest + 'workingdays?teamId=' + table.dataset.team),
            move && get(rest + 'picker/workloadScheme'), move && get(rest + 'picker/holidayScheme')]).then(function (all) {
            all[0].forEach(function (day) {
                if (!move) {
                    row(table, [day.user.displayname, day.workloadScheme.name, day.holidayScheme.name]);
                    return;
                }
                var workload = select(all[1].objects, day.workloadScheme.id);
                var holiday = select(all[2].objects, day.holidayScheme.id);
                var button = document.createElement('button');
                button.textContent = move;
                button.onclick = function () {
                    fetch(rest + 'workingdays/' + encodeURIComponent(day.user.name), {method: 'PUT', headers: {'Content-Type': 'application/json'},
                        body: JSON.stringify({workloadScheme: {id: +workload.value}, holidayScheme: {id: +holiday.value}})})
                        .then(function (response) { return response.ok ? location.reload() : response.text().then(alert); });
                };
                row(table, [day.user.displayname, workload, holiday, button]);
            });
        });
    }

    document.addEventListener('DOMContentLoaded', function () {
        [['member-table', members], ['link-table', links], ['working-day-table', workingDays]].forEach(function (tab) {
            var table = document.getElementById(tab[0]);
            if (table) {
                tab[1](table, table.dataset.rest);
            }
        });
    });
})();
